package com.dorlanex;

import static com.dorlanex.SdkRecords.appsFlyerEvents;
import static com.dorlanex.SdkRecords.leanplumEventsAfter;
import static com.dorlanex.SdkRecords.logs;
import static com.dorlanex.SdkRecords.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorlanex.leanplum.LeanplumTracking;
import com.dorlanex.stubs.leanplum.LeanplumServer;
import com.facebook.react.bridge.JavaOnlyMap;
import com.leanplum.Leanplum;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class LeanplumTrackingTest {
  /**
   * One server for the whole class, so events from earlier tests stay in its lists.
   */
  private static LeanplumServer server;
  private ReactBridge bridge;
  private LeanplumTracking leanplum;

  @BeforeClass
  public static void startServer() throws Exception {
    // This must run before the application is created, because MainApplication reads the server's
    // host when it starts Leanplum.
    server = SdkRecords.leanplum();
  }

  @Before
  public void setUp() throws Exception {
    bridge = new ReactBridge();
    leanplum = bridge.module("LeanplumTracking");
    // Leanplum issues its start from a background thread; calls made before that are held back and
    // sent after it (after the content update), so, as JavaScript runs well after the app's start, wait.
    SdkRecords.await(Leanplum::hasStarted);
  }

  @Test
  public void setUserAttributesResolvesOnceTheContentUpdateIsBack() throws Exception {
    ReactBridge.RecordingPromise promise = new ReactBridge.RecordingPromise();
    leanplum.setUserAttributes(JavaOnlyMap.of("plan", "gold", "orders", 3, "vip", true), promise);
    // The promise settles only once the content update is back; await keeps the main looper and
    // clock running until then.
    SdkRecords.await(() -> promise.settled);
    assertEquals(true, promise.value);
    // Matched by value, because this test sets no user id to look the attributes up by.
    assertTrue(server.userAttributes().containsValue(Map.of("plan", "gold", "orders", 3, "vip", true)));
  }

  @Test
  public void trackSendsTheEvent() throws Exception {
    // Events from earlier tests are still on the server, so only those after this count are
    // checked.
    int from = server.events().size();
    leanplum.track("appRated");
    List<LeanplumServer.Event> events = leanplumEventsAfter(from);
    assertEquals(1, events.size());
    assertEquals("appRated", events.get(0).name);
  }

  @Test
  public void setUserInfoSetsTheUsersAttributesAndRegistersWithAppsFlyer() throws Exception {
    leanplum.setUserInfo("user-7", JavaOnlyMap.of("city", "Austin"), "email");
    // Forces a request so the held-back attributes reach the server before it is read.
    leanplumEventsAfter(0);
    assertEquals(Map.of("city", "Austin"), server.userAttributes().get("user-7"));
    assertTrue(logs("AppsFlyer_6.13.0").toString().contains("setCustomerUserId = user-7"));
    // Polled, because the event shows up in the log some time after the call.
    assertEquals(List.of("af_complete_registration"), poll(SdkRecords::appsFlyerEvents, e -> !e.isEmpty()));
  }

  @Test
  public void setUserInfoWithAnEmptySourceLogsNoRegistration() throws Exception {
    leanplum.setUserInfo("user-8", JavaOnlyMap.of(), "");
    leanplum.setUserInfo("user-9", JavaOnlyMap.of(), null);
    poll(SdkRecords::appsFlyerEvents, e -> !e.isEmpty());
    // The half-second pause gives any further event time to be logged before the list is checked
    // for exactly one.
    Thread.sleep(500);
    assertEquals(List.of("af_complete_registration"), appsFlyerEvents());
  }

  @Test
  public void getVariablesGivesWhatLeanplumSynced() throws Exception {
    // Waits for a content update so the variables hold what the server synced, not the defaults.
    leanplumEventsAfter(0);
    ReactBridge.RecordingPromise promise = new ReactBridge.RecordingPromise();
    leanplum.getVariables(promise);
    Map<String, Object> vars = ((JavaOnlyMap) promise.value).toHashMap();
    assertEquals(34, vars.size());
    assertEquals(true, vars.get("promo3Active"));
    assertEquals(false, vars.get("onboardingExperienceShowSkip"));
    assertEquals("4.2.0", vars.get("brokenAppVersion"));
    assertEquals("image_wide", vars.get("foodCarouselImageKey"));
  }

  @Test
  public void getVariablesWithoutAnActivityGivesTheDefaults() throws Exception {
    leanplumEventsAfter(0);
    // After onHostDestroy the context has no current activity; the expected values are then the
    // defaults.
    bridge.context.onHostDestroy();
    ReactBridge.RecordingPromise promise = new ReactBridge.RecordingPromise();
    leanplum.getVariables(promise);
    Map<String, Object> vars = ((JavaOnlyMap) promise.value).toHashMap();
    assertEquals(false, vars.get("promo3Active"));
    assertEquals(true, vars.get("onboardingExperienceShowSkip"));
    assertEquals("0", vars.get("brokenAppVersion"));
    assertEquals("image", vars.get("foodCarouselImageKey"));
  }
}
