package com.dorlanex;

import static com.dorlanex.SdkRecords.gaHits;
import static com.dorlanex.SdkRecords.leanplumEventsAfter;
import static com.dorlanex.SdkRecords.logs;
import static com.dorlanex.SdkRecords.poll;
import static org.junit.Assert.assertEquals;

import com.dorlanex.analytics.Analytics;
import com.dorlanex.stubs.leanplum.LeanplumServer;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class AnalyticsTest {
  /**
   * Prices and quantities are strings, as JavaScript sends them. List order sets the GA product
   * indices: p1 is pr1 and p2 is pr2.
   */
  private static final JavaOnlyArray CART = JavaOnlyArray.of(
      JavaOnlyMap.of("name", "IPA", "id", "p1", "price", "4.5", "quantity", "2"),
      JavaOnlyMap.of("name", "Chips", "id", "p2", "price", "1.25", "quantity", "1"));

  private static LeanplumServer server;
  private Analytics analytics;
  private int from;

  @BeforeClass
  public static void startServer() throws Exception {
    // Started once for the whole class. Events build up across tests, which is why setUp records
    // an offset.
    server = SdkRecords.leanplum();
  }

  @Before
  public void setUp() throws Exception {
    analytics = new ReactBridge().module("Analytics");
    analytics.init();
    // Leanplum events from earlier tests are skipped by reading only those after this count.
    from = server.events().size();
  }

  private static Map<String, String> map(String... keysAndValues) {
    Map<String, String> map = new TreeMap<>();
    // Arguments alternate key and value. An odd count throws on the missing last value.
    for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
    return map;
  }

  /** The GA event hit the plain pushEvent(screen, category, action, "", "") of each ecommerce method sends. */
  private static Map<String, String> plainEvent(String screen, String category, String action) {
    // The event follows the product screenview, so it carries the "ecommerce" screen name that the
    // screenview left on the shared tracker.
    return map("t", "event", "tid", "UA-00000000-1", "cd", "ecommerce", "cd1", screen, "ec", category, "ea", action);
  }

  /**
   * Waits until AppsFlyer has logged the events: it logs from a pool of threads, in any order, and
   * an earlier test's events may still come in late.
   */
  private static void assertAppsFlyerLogged(String... expected) throws InterruptedException {
    poll(SdkRecords::appsFlyerEvents, e -> e.containsAll(List.of(expected)));
  }

  private static String describe(List<LeanplumServer.Event> events) {
    // Strips each user= field, so the expected strings do not depend on the user.
    return events.toString().replaceAll(" user=[^,\\]]*", "");
  }

  @Test
  public void pushEventSendsToEverySdk() throws Exception {
    // "4" parses as an integer and goes to GA as ev, but Leanplum's value stays 0.0.
    analytics.pushEvent("grocery", "Search", "submit", "milk", "4");
    Map<String, String> hit = gaHits().get(0);
    hit.remove("cd"); // the shared tracker keeps the screen name of an earlier ecommerce hit
    assertEquals(map("t", "event", "tid", "UA-00000000-1", "cd1", "grocery", "ec", "Search", "ea", "submit",
        "el", "milk", "ev", "4"), hit);
    assertEquals("[Search value=0.0 info= params={device=Phone, eventAction=submit, eventLabel=milk, eventVertical=grocery}]",
        describe(leanplumEventsAfter(from)));
    assertAppsFlyerLogged("Search");
    // Forter gets the category, action and label joined by " - ".
    assertEquals(List.of("trackAction OTHER Search - submit - milk"), logs("ForterSDK"));
  }

  @Test
  public void pushEventWithANonIntegerValueSendsNothing() throws Exception {
    // A value that does not parse as an integer stops the event before GA, Leanplum and Forter are
    // reached.
    analytics.pushEvent("grocery", "Search", "submit", "milk", "2.5");
    assertEquals(List.of(), gaHits());
    assertEquals(List.of(), leanplumEventsAfter(from));
    assertEquals(List.of(), logs("ForterSDK"));
  }

  @Test
  public void productClick() throws Exception {
    analytics.pushEventProductClick("food", "Menu", "open", "Pad Thai", "p9", "12.5", "popular", "Thai", "Noodles", false);
    // Two GA hits: first the product screenview, then the plain event.
    assertEquals(List.of(map("t", "screenview", "tid", "UA-00000000-1", "cd", "ecommerce", "cd1", "food", "pa", "click",
        "pal", "popular", "pr1id", "p9", "pr1nm", "Pad Thai", "pr1pr", "12.5", "pr1ca", "Thai"),
        plainEvent("food", "Menu", "open")), gaHits());
    // The category "Noodles" reaches Leanplum as empty, because only beer, wine and liquor are
    // kept (see the next test).
    assertEquals("[Menu value=0.0 info= params={device=Phone, eventAction=open, eventLabel=, eventVertical=food}, "
        + "productClick value=0.0 info= params={device=Phone, eventVertical=food, list=popular, "
        + "productCategory=, productName=Pad Thai, productSubcategory=Thai}]", describe(leanplumEventsAfter(from)));
    assertAppsFlyerLogged("Menu");
    assertEquals(List.of("trackAction OTHER Menu - open - ", "trackNavigation PRODUCT Item Modal"), logs("ForterSDK"));
  }

  @Test
  public void beerWineAndLiquorAreTheirOwnCategory() throws Exception {
    analytics.pushEventProductClick("alcohol", "Menu", "open", "Rioja", "p1", "9", "deals", "Spain", "WINE", false);
    analytics.pushEventProductClick("alcohol", "Menu", "open", "Cola", "p2", "2", "deals", null, "soda", false);
    // Each call adds the plain event and then productClick, so indices 1 and 3 are the two
    // productClick events.
    List<LeanplumServer.Event> events = leanplumEventsAfter(from);
    assertEquals("WINE", events.get(1).params.get("productCategory"));
    // "WINE" fills both fields, replacing the subcategory "Spain" that was passed in.
    assertEquals("WINE", events.get(1).params.get("productSubcategory"));
    // Any other category empties both fields, even when the subcategory is null.
    assertEquals("", events.get(3).params.get("productCategory"));
    assertEquals("", events.get(3).params.get("productSubcategory"));
  }

  @Test
  public void addToCart() throws Exception {
    analytics.pushEventAddToCart("alcohol", "Cart", "add", "IPA", "p1", "4.5", "3", "search");
    assertEquals(List.of(map("t", "screenview", "tid", "UA-00000000-1", "cd", "ecommerce", "cd1", "alcohol", "pa", "add",
        "pal", "search", "pr1id", "p1", "pr1nm", "IPA", "pr1pr", "4.5", "pr1qt", "3"),
        plainEvent("alcohol", "Cart", "add")), gaHits());
    // The addToCart value is price times quantity: 4.5 × 3 = 13.5.
    assertEquals("[Cart value=0.0 info= params={device=Phone, eventAction=add, eventLabel=, eventVertical=alcohol}, "
        + "addToCart value=13.5 info=IPA params={device=Phone, eventVertical=alcohol, list=search, productName=IPA}]",
        describe(leanplumEventsAfter(from)));
    assertAppsFlyerLogged("Cart", "af_add_to_cart");
    assertEquals(List.of("trackAction OTHER Cart - add - ", "trackAction ADD_TO_CART"), logs("ForterSDK"));
  }

  @Test
  public void removeFromCart() throws Exception {
    analytics.pushEventRemoveFromCart("food", "Cart", "remove", "Soup", "p4", "6.75");
    assertEquals(List.of(map("t", "screenview", "tid", "UA-00000000-1", "cd", "ecommerce", "cd1", "food", "pa", "remove",
        "pr1id", "p4", "pr1nm", "Soup", "pr1pr", "6.75"), plainEvent("food", "Cart", "remove")), gaHits());
    assertEquals("[Cart value=0.0 info= params={device=Phone, eventAction=remove, eventLabel=, eventVertical=food}, "
        + "removeFromCart value=6.75 info= params={device=Phone, eventVertical=food}]", describe(leanplumEventsAfter(from)));
    assertAppsFlyerLogged("Cart");
    assertEquals(List.of("trackAction OTHER Cart - remove - ", "trackAction REMOVE_FROM_CART"), logs("ForterSDK"));
  }

  @Test
  public void checkoutInitiated() throws Exception {
    analytics.pushEventCheckoutInitiated("alcohol", "Checkout", "start", CART);
    // cos is the checkout step, 1. Each CART item becomes its own numbered pr fields.
    assertEquals(List.of(map("t", "screenview", "tid", "UA-00000000-1", "cd", "ecommerce", "cd1", "alcohol", "pa", "checkout",
        "cos", "1", "pr1id", "p1", "pr1nm", "IPA", "pr1pr", "4.5", "pr1qt", "2", "pr2id", "p2", "pr2nm", "Chips",
        "pr2pr", "1.25", "pr2qt", "1"), plainEvent("alcohol", "Checkout", "start")), gaHits());
    // checkoutInitiated has value 0.0 even though the cart has items.
    assertEquals("[Checkout value=0.0 info= params={device=Phone, eventAction=start, eventLabel=, eventVertical=alcohol}, "
        + "checkoutInitiated value=0.0 info= params={device=Phone, eventVertical=alcohol}]", describe(leanplumEventsAfter(from)));
    assertAppsFlyerLogged("Checkout", "af_initiated_checkout");
    assertEquals(List.of("trackAction OTHER Checkout - start - ", "trackAction PAYMENT_INFO"), logs("ForterSDK"));
  }

  @Test
  public void purchase() throws Exception {
    analytics.pushEventPurchase("alcohol", "Checkout", "pay", "T-100", "m-7", "10.25", "11.5", "1.5", "0.9", true, CART);
    assertEquals(List.of(map("t", "screenview", "tid", "UA-00000000-1", "cd", "ecommerce", "cd1", "alcohol", "pa", "purchase",
        "ti", "T-100", "ta", "m-7", "tr", "11.5", "tt", "0.9", "pr1id", "p1", "pr1nm", "IPA", "pr1pr", "4.5", "pr1qt", "2",
        "pr2id", "p2", "pr2nm", "Chips", "pr2pr", "1.25", "pr2qt", "1"), plainEvent("alcohol", "Checkout", "pay")), gaHits());
    // GA revenue (tr) is 11.5 while Leanplum's value is 10.25. Both receive the 0.9 tax.
    assertEquals("[Checkout value=0.0 info= params={device=Phone, eventAction=pay, eventLabel=, eventVertical=alcohol}, "
        + "purchaseComplete value=10.25 info= params={device=Phone, eventVertical=alcohol, id=T-100, merchant_id=m-7, tax=0.9}]",
        describe(leanplumEventsAfter(from)));
    // FIRST_PURCHASE is logged because the flag is true. The next test passes null.
    assertAppsFlyerLogged("Checkout", "FIRST_PURCHASE", "af_purchase");
    assertEquals(List.of("trackAction OTHER Checkout - pay - ", "trackAction OTHER Purchase Complete"), logs("ForterSDK"));
  }

  @Test
  public void purchaseWithANullFirstPurchaseFlagIsReportedAsNoFirstPurchase() throws Exception {
    // A null first-purchase flag is accepted and sends the same GA, Leanplum and Forter calls as
    // false would.
    analytics.pushEventPurchase("food", "Checkout", "pay", "T-101", "m-8", "5", "5", "0", "0.4", null, CART);
    assertEquals(2, gaHits().size());
    assertEquals(List.of("Checkout", "purchaseComplete"), leanplumEventsAfter(from).stream().map(e -> e.name).toList());
    assertEquals(List.of("trackAction OTHER Checkout - pay - ", "trackAction OTHER Purchase Complete"), logs("ForterSDK"));
  }
}
