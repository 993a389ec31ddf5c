package com.dorlanex;

import static org.junit.Assert.assertEquals;

import com.dorlanex.forter.Forter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class ForterTest {

  /**
   * Each call the module made, in order, as logged under the "ForterSDK" tag; the order is
   * asserted, so calls must not be reordered.
   */
  private static List<String> forterCalls() {
    return ShadowLog.getLogsForTag("ForterSDK").stream().map(l -> l.msg).collect(Collectors.toList());
  }

  @Test
  public void accountAndNavigationEventsReachTheSdk() throws Exception {
    Forter forter = new ReactBridge().module("Forter");
    forter.setUserInfo("user-42");
    forter.trackLogin();
    forter.trackLogout();
    // Types go in with the "NavigationType." prefix and are expected to reach the SDK without it.
    for (String type : new String[] {"ACCOUNT", "CART", "HELP", "PRODUCT", "SEARCH", "CHECKOUT"}) {
      forter.trackNavigation("NavigationType." + type, type.toLowerCase());
    }
    // A type outside the six above is expected to reach the SDK as APP.
    forter.trackNavigation("NavigationType.UNKNOWN", "home");

    assertEquals(List.of(
        "setAccountUID MERCHANT_ACCOUNT_ID user-42",
        "trackAction ACCOUNT_LOGIN",
        "trackAction ACCOUNT_LOGOUT",
        "trackNavigation ACCOUNT account",
        "trackNavigation CART cart",
        "trackNavigation HELP help",
        "trackNavigation PRODUCT product",
        "trackNavigation SEARCH search",
        "trackNavigation CHECKOUT checkout",
        "trackNavigation APP home"), forterCalls());
  }
}
