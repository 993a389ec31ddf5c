/*
 * Bridges React Native analytics calls to Google Analytics, Leanplum, AppsFlyer and Forter. init
 * must run first to set the shared static GoogleAnalytics instance; getDefaultTracker then creates
 * one static Tracker on first use and reuses it. Each push method sends a Google Analytics hit.
 * The ecommerce methods first send a product screen view and then call pushEvent, so one product
 * action yields both an ecommerce hit and a plain event. Every push method catches all exceptions,
 * so a bad number string or a skipped init stops the call at that point with no error reported to
 * JavaScript.
 */
package com.dorlanex.analytics;

import android.content.Context;
import android.content.res.Configuration;

import com.appsflyer.AppsFlyerLib;
import com.dorlanex.MainApplication;
import com.dorlanex.R;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.forter.mobile.fortersdk.ForterSDK;
import com.forter.mobile.fortersdk.models.NavigationType;
import com.forter.mobile.fortersdk.models.TrackType;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.leanplum.Leanplum;

import java.util.HashMap;
import java.util.Map;

public class Analytics extends ReactContextBaseJavaModule {
  /**
   * Set only by init; it stays null until then and is set back to null if getInstance throws.
   */
  private static GoogleAnalytics sAnalytics;
  /**
   * Built once from the global_tracker XML resource and shared by every instance of this module.
   */
  private static Tracker sTracker;

  public Analytics(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * Creates the tracker on the first call. If init has not stored sAnalytics, this dereferences
   * null and throws; each push method's catch absorbs that, so no hit is sent.
   */
  synchronized Tracker getDefaultTracker() {
    if (sTracker == null) {
      sTracker = sAnalytics.newTracker(R.xml.global_tracker);
    }
    return sTracker;
  }

  /**
   * Sends an AppsFlyer event only when MainApplication has a context. Any exception from AppsFlyer
   * is ignored, so the calling method carries on with its remaining trackers.
   */
  private void trackAppsflyerEvent(final String eventName, final Map eventValues) {
    // Appsflyer tracking
    try {
      Context context = MainApplication.getContext();
      if (context != null) {
        AppsFlyerLib.getInstance().logEvent(context, eventName, eventValues); // Appsflyer event
      }
    } catch (Exception e) {
    }
  }

  /**
   * Screen size buckets large and xlarge count as Tablet and smaller ones as Phone. When there is
   * no current activity, the resulting exception yields an empty string.
   */
  private String device() {
    try {
      return ((getCurrentActivity().getApplicationContext().getResources().getConfiguration().screenLayout &
        Configuration.SCREENLAYOUT_SIZE_MASK) >=
        Configuration.SCREENLAYOUT_SIZE_LARGE) ? "Tablet" : "Phone";
    }catch (Exception e) {
      return "";
    }
  }

  
  /**
   * Case-insensitive match on three top-level names: "Wine" and "BEER" match, while "IPA" and null
   * do not.
   */
  private Boolean shouldSubcategoryStringBeACategory(String subCategory) {
    if (subCategory == null)
      return false;
    if (subCategory.equalsIgnoreCase("beer") ||
      subCategory.equalsIgnoreCase("wine") ||
      subCategory.equalsIgnoreCase("liquor")) {
      return true;
    }
    return false;
  }

  /**
   * Returns the subcategory only when it is one of those top-level names, otherwise an empty
   * string; "Wine" gives "Wine" and "IPA" gives "".
   */
  private String getCategoryFromProduct(String subCategory) {
    if (subCategory == null)
      return "";
    if (shouldSubcategoryStringBeACategory(subCategory)) {
      return subCategory;
    }
    return "";
  }

  /**
   * Prefers a top-level subcategory, then the given category, then an empty string; ("IPA",
   * "Beer") gives "Beer" and ("Wine", "Red") gives "Wine".
   */
  private String getSubCategoryFromProduct(String subCategory, String category) {
    if (subCategory != null && shouldSubcategoryStringBeACategory(subCategory)) {
      return subCategory;
    }
    if (category != null)
      return category;
    return "";
  }

  /**
   * Must be called before any push method, because getDefaultTracker builds its tracker from the
   * instance stored here.
   */
  @ReactMethod
  public void init() {
    try {
      ReactApplicationContext context = getReactApplicationContext();
      sAnalytics = GoogleAnalytics.getInstance(context);
    } catch (Exception e) {
      sAnalytics = null;
    }
  }

  @ReactMethod
  public void pushEvent(
    String screen,
    String eventCategory,
    String eventAction,
    String eventLabel,
    String eventValue
  ) {
    try {
      Tracker tracker = this.getDefaultTracker();
      if(tracker == null)
        return;
      // Custom dimension 1 carries the screen on every hit this module sends.
      HitBuilders.EventBuilder eventBuilder =
        new HitBuilders.EventBuilder().setCategory(eventCategory).setAction(eventAction).setCustomDimension(1, screen);

      if (eventLabel != null && !eventLabel.isEmpty()) {
        eventBuilder.setLabel(eventLabel);
      }

      // eventValue must be a whole-number string. "5" sends value 5, while "5.0" or "abc" throws
      // before tracker.send, which drops the hit and every tracker call below.
      if (eventValue != null && !eventValue.isEmpty()) {
        eventBuilder.setValue(Long.valueOf(eventValue));
      }

      tracker.send(eventBuilder.build());

      // The same map feeds Leanplum and AppsFlyer, and eventLabel may be null in it. The Forter
      // text joins category, action and label with " - ", so a null label reads "Cart - Add -
      // null" and the empty label passed by the product methods leaves a trailing " - ".
      Map<String, String> leanPlumEventValues = new HashMap<>();
      leanPlumEventValues.put("eventAction", eventAction);
      leanPlumEventValues.put("eventLabel", eventLabel);
      leanPlumEventValues.put("eventVertical", screen);
      leanPlumEventValues.put("device", device());

      // leanplum tracking
      Leanplum.track(eventCategory, leanPlumEventValues);

      // Appsflyer tracking
      this.trackAppsflyerEvent(eventCategory, leanPlumEventValues);

      // Track Forter Event
      ForterSDK.getInstance().trackAction(TrackType.OTHER, eventCategory + " - " + eventAction + " - " + eventLabel);
    } catch (Exception e) {
    }
  }

  /**
   * Sends the click as a product screen view, then a plain event through pushEvent with an empty
   * label and value, then Leanplum and Forter. pushEvent catches its own failures, so those do not
   * stop the later calls here. If price does not parse as a double, nothing is sent.
   */
  @ReactMethod
  public void pushEventProductClick(
    String screen,
    String eventCategory,
    String eventAction,
    String name,
    String id,
    String price,
    String list,
    String category,
    String subCategory,
    Boolean isSearch
  ) {
    try {
      Tracker tracker = this.getDefaultTracker();
      if(tracker == null)
        return;

      Product product = new Product()
        .setId(id)
        .setName(name)
        .setPrice(Double.parseDouble(price))
        .setCategory(category);

      // list names the product list the click came from and is repeated in the Leanplum
      // parameters.
      ProductAction productAction = new ProductAction("click")
        .setProductActionList(list);

      HitBuilders.ScreenViewBuilder screenVewBuilder = new HitBuilders.ScreenViewBuilder()
        .addProduct(product)
        .setProductAction(productAction)
        .setCustomDimension(1, screen);

      // The screen name set on the shared tracker applies to this hit and to later hits from that
      // tracker until it is set again.
      tracker.setScreenName("ecommerce");

      tracker.send(screenVewBuilder.build());

      // Push regular event
      this.pushEvent(screen, eventCategory, eventAction, "", "");

      Map<String, String> pushEventProductClickEventValues = new HashMap<String, String>();
      pushEventProductClickEventValues.put("productName", name);
      pushEventProductClickEventValues.put("eventVertical", screen);
      // For example, subCategory "Liquor" fills both productCategory and productSubcategory with
      // "Liquor".
      pushEventProductClickEventValues.put("productCategory", getCategoryFromProduct(subCategory));
      pushEventProductClickEventValues.put("productSubcategory", getSubCategoryFromProduct(subCategory, category));
      pushEventProductClickEventValues.put("device", device());
      pushEventProductClickEventValues.put("list", list);

      // leanplum tracking
      Leanplum.track("productClick", pushEventProductClickEventValues);

      // Track Navigation with Forter
      ForterSDK.getInstance().trackNavigation(NavigationType.PRODUCT, "Item Modal");
    } catch (Exception e) {
    }
  }

  /**
   * price must parse as a double and quantity as an int before anything is sent; quantity "1.5"
   * throws at Integer.valueOf and drops every tracker call.
   */
  @ReactMethod
  public void pushEventAddToCart(
    String screen,
    String eventCategory,
    String eventAction,
    String name,
    String id,
    String price,
    String quantity,
    String list
  ) {
    try {
      Tracker tracker = this.getDefaultTracker();
      if(tracker == null)
        return;

      Product product = new Product()
        .setId(id)
        .setName(name)
        .setPrice(Double.parseDouble(price))
        .setQuantity(Integer.valueOf(quantity));

      ProductAction productAction = new ProductAction("add")
        .setProductActionList(list);

      HitBuilders.ScreenViewBuilder screenVewBuilder = new HitBuilders.ScreenViewBuilder()
        .addProduct(product)
        .setProductAction(productAction)
        .setCustomDimension(1, screen);

      tracker.setScreenName("ecommerce");

      tracker.send(screenVewBuilder.build());

      // Push regular event
      this.pushEvent(screen, eventCategory, eventAction, "", "");

      // Appsflyer tracking
      Map<String, String> appsflyerEvent = new HashMap<String, String>();
      // AppsFlyer receives price and quantity as the raw strings, with the currency fixed to USD.
      appsflyerEvent.put("af_price", price);
      appsflyerEvent.put("af_quantity", quantity);
      appsflyerEvent.put("af_content_type", screen + " product");
      appsflyerEvent.put("af_currency", "USD");
      this.trackAppsflyerEvent("af_add_to_cart", appsflyerEvent);

      // Track Forter Event
      ForterSDK.getInstance().trackAction(TrackType.ADD_TO_CART);

      // calculate total into a double
      double total = Double.parseDouble(price) * Double.parseDouble(quantity);

      // Leanplum
      Map<String, Object> pushEventAddToCartEventValues = new HashMap<>();
      // The Leanplum value is price times quantity, so "2.50" and "3" give 7.5, with the product
      // name as the info string.
      pushEventAddToCartEventValues.put("productName", name);
      pushEventAddToCartEventValues.put("eventVertical", screen);
      pushEventAddToCartEventValues.put("list", list);
      pushEventAddToCartEventValues.put("device", device());

      // leanplum tracking: event name, total value, product name as info, parameters
      Leanplum.track("addToCart", total, name, pushEventAddToCartEventValues);

    } catch (Exception e) {
    }
  }

  /**
   * Unlike add to cart, this has no quantity and no AppsFlyer event. The Leanplum value is the
   * unit price alone, so "4.99" gives 4.99.
   */
  @ReactMethod
  public void pushEventRemoveFromCart(
    String screen,
    String eventCategory,
    String eventAction,
    String name,
    String id,
    String price
  ) {
    try {
      Tracker tracker = this.getDefaultTracker();
      if(tracker == null)
        return;

      Product product = new Product()
        .setId(id)
        .setName(name)
        .setPrice(Double.parseDouble(price));

      // No product list is set on the remove action.
      ProductAction productAction = new ProductAction("remove");

      HitBuilders.ScreenViewBuilder screenVewBuilder = new HitBuilders.ScreenViewBuilder()
        .addProduct(product)
        .setProductAction(productAction)
        .setCustomDimension(1, screen);

      tracker.setScreenName("ecommerce");

      tracker.send(screenVewBuilder.build());

      // Push regular event
      this.pushEvent(screen, eventCategory, eventAction, "", "");

      // Track Forter Event
      ForterSDK.getInstance().trackAction(TrackType.REMOVE_FROM_CART);

      // calculate total into a double
      double total = Double.parseDouble(price);

      Map<String, Object > pushEventRemoveFromCartNameScreen = new HashMap<>();
      pushEventRemoveFromCartNameScreen.put("device", device());
      pushEventRemoveFromCartNameScreen.put("eventVertical", screen);

      // leanplum tracking
      Leanplum.track("removeFromCart", total, pushEventRemoveFromCartNameScreen);
    } catch (Exception e) {
    }
  }

  /**
   * Each entry of products must be a map with string name, id, price and quantity. A bad entry
   * throws inside the loop, before any tracker call, so nothing is sent.
   */
  @ReactMethod
  public void pushEventCheckoutInitiated(
    String screen,
    String eventCategory,
    String eventAction,
    ReadableArray products
  ) {
    try {
      Tracker tracker = this.getDefaultTracker();
      if(tracker == null)
        return;

      // Always reported as checkout step 1.
      ProductAction productAction = new ProductAction("checkout")
        .setCheckoutStep(1);

      HitBuilders.ScreenViewBuilder screenVewBuilder = new HitBuilders.ScreenViewBuilder()
        .setProductAction(productAction)
        .setCustomDimension(1, screen);

      // Products are added to the single screen view in array order; an empty array sends the
      // checkout action with no products.
      for (int i = 0; i < products.size(); i++) {
        ReadableMap productMap = products.getMap(i);

        String name = productMap.getString("name");
        String id = productMap.getString("id");
        String price = productMap.getString("price");
        String quantity = productMap.getString("quantity");

        Product product = new Product()
          .setId(id)
          .setName(name)
          .setPrice(Double.parseDouble(price))
          .setQuantity(Integer.valueOf(quantity));

        screenVewBuilder.addProduct(product);
      }

      tracker.setScreenName("ecommerce");
      tracker.send(screenVewBuilder.build());

      // Push regular event
      this.pushEvent(screen, eventCategory, eventAction, "", "");

      // Appsflyer tracking
      Map<String, String> appsflyerEvent = new HashMap<String, String>();
      appsflyerEvent.put("af_content_type", screen + " checkout");
      appsflyerEvent.put("af_currency", "USD");
      this.trackAppsflyerEvent("af_initiated_checkout", appsflyerEvent);

      // Track Forter Event
      ForterSDK.getInstance().trackAction(TrackType.PAYMENT_INFO);

      Map<String, Object> pushEventCheckoutInitiatedNameScreen = new HashMap<>();
      pushEventCheckoutInitiatedNameScreen.put("eventVertical", screen);
      pushEventCheckoutInitiatedNameScreen.put("device", device());

      // leanplum tracking
      Leanplum.track("checkoutInitiated", pushEventCheckoutInitiatedNameScreen);
    } catch (Exception e) {
    }
  }

  /**
   * The Google Analytics revenue comes from grossSalesValue, while AppsFlyer af_revenue and the
   * Leanplum value use transactionRevenue. transactionRevenue and promoSpend are parsed only after
   * the Google Analytics hit and plain event are sent, so a bad value there stops only the
   * AppsFlyer, Forter and Leanplum calls.
   */
  @ReactMethod
  public void pushEventPurchase(
    String screen,
    String eventCategory,
    String eventAction,
    String transactionId,
    String transactionAffiliation,
    String transactionRevenue,
    String grossSalesValue,
    String promoSpend,
    String transactionTax,
    Boolean isFirstPurchase,
    ReadableArray products
  ) {
    try {
      Tracker tracker = this.getDefaultTracker();
      if(tracker == null)
        return;

      ProductAction productAction = new ProductAction("purchase")
        .setTransactionId(transactionId)
        .setTransactionAffiliation(transactionAffiliation)
        .setTransactionRevenue(Double.parseDouble(grossSalesValue))
        .setTransactionTax(Double.parseDouble(transactionTax));

      HitBuilders.ScreenViewBuilder screenVewBuilder = new HitBuilders.ScreenViewBuilder()
        .setProductAction(productAction)
        .setCustomDimension(1, screen);

      // Same per-product loop as in checkout; a malformed entry aborts before the hit is sent.
      for (int i = 0; i < products.size(); i++) {
        ReadableMap productMap = products.getMap(i);

        String name = productMap.getString("name");
        String id = productMap.getString("id");
        String price = productMap.getString("price");
        String quantity = productMap.getString("quantity");

        Product product = new Product()
          .setId(id)
          .setName(name)
          .setPrice(Double.parseDouble(price))
          .setQuantity(Integer.valueOf(quantity));

        screenVewBuilder.addProduct(product);
      }

      tracker.setScreenName("ecommerce");
      tracker.send(screenVewBuilder.build());

      // Push regular event
      this.pushEvent(screen, eventCategory, eventAction, "", "");

      // Appsflyer tracking
      Map<String, Object> appsflyerEvent = new HashMap<String, Object>();
      // The same map is used for both AppsFlyer events. At the FIRST_PURCHASE call it holds these
      // four keys; the content type and id are added afterwards for af_purchase.
      appsflyerEvent.put("af_revenue", Double.parseDouble(transactionRevenue));
      appsflyerEvent.put("af_price", Double.parseDouble(grossSalesValue));
      appsflyerEvent.put("PROMO_SPEND", Double.parseDouble(promoSpend));
      appsflyerEvent.put("af_currency", "USD");

      // A null isFirstPurchase counts as not the first purchase.
      if(Boolean.TRUE.equals(isFirstPurchase)){
        this.trackAppsflyerEvent("FIRST_PURCHASE", appsflyerEvent);
      }

      appsflyerEvent.put("af_content_type", screen + " order");
      // transactionAffiliation serves as both the AppsFlyer content id and the Leanplum
      // merchant_id.
      appsflyerEvent.put("af_content_id", transactionAffiliation);
      this.trackAppsflyerEvent("af_purchase", appsflyerEvent);

      // Track Forter Event
      ForterSDK.getInstance().trackAction(TrackType.OTHER, "Purchase Complete");

      Map<String, Object> pushEventPurchaseNameScreen = new HashMap<>();
      pushEventPurchaseNameScreen.put("eventVertical", screen);
      // Tax is parsed again from transactionTax and stored as a double.
      pushEventPurchaseNameScreen.put("tax", Double.parseDouble(transactionTax));
      pushEventPurchaseNameScreen.put("id", transactionId);
      pushEventPurchaseNameScreen.put("merchant_id", transactionAffiliation);
      pushEventPurchaseNameScreen.put("device", device());


      // leanplum tracking
      Leanplum.track("purchaseComplete", Double.parseDouble(transactionRevenue), pushEventPurchaseNameScreen);
    } catch (Exception e) {
    }

  }

  /**
   * JavaScript reaches this module under this name.
   */
  @Override
  public String getName() {
    return "Analytics";
  }
}
