package com.dorlanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorlanex.ReactBridge.RecordingPromise;
import com.dorlanex.adzerk.Adzerk;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class AdzerkTest {

  private static RecordingPromise decide(int networkId, int siteId, int... adTypes) throws Exception {
    // Default targeting with human_id 42, which the setUserProperties log assertion expects.
    return decide(JavaOnlyMap.of("user", JavaOnlyMap.of("human_id", 42), "zone", "north"), networkId, siteId, adTypes);
  }

  private static RecordingPromise decide(JavaOnlyMap properties, int networkId, int siteId, int... adTypes) throws Exception {
    Adzerk adzerk = new ReactBridge().module("Adzerk");
    JavaOnlyArray types = new JavaOnlyArray();
    for (int adType : adTypes) types.pushInt(adType);
    RecordingPromise promise = new RecordingPromise();
    JavaOnlyMap placement = JavaOnlyMap.of("name", "home-banner", "network_id", networkId, "site_id", siteId, "adTypes", types);
    if (properties != null) placement.putMap("properties", properties);
    adzerk.getDecision(placement, promise);
    // Runs what getDecision posted to the main looper, so the promise is settled by the time it is
    // returned.
    shadowOf(Looper.getMainLooper()).idle();
    return promise;
  }

  @Test
  public void decisionOfTheFirstMatchingAd() throws Exception {
    // Ad types 6 and 5 are both requested. The expected ad is the first one that matches.
    ReadableMap decision = (ReadableMap) decide(23, 667480, 6, 5).value;
    assertEquals(1102, decision.getInt("ad_id"));
    assertEquals(2102, decision.getInt("campaign_id"));
    assertEquals(3102, decision.getInt("creative_id"));
    assertEquals(4102, decision.getInt("flight_id"));
    assertEquals("http://127.0.0.1/r?e=click&ad=1102", decision.getString("click_url"));
    assertEquals("http://127.0.0.1/i.gif?e=view&ad=1102", decision.getString("impression_url"));

    ReadableMap content = decision.getArray("contents").getMap(0);
    assertEquals("promo-card", content.getString("custom_template"));
    assertEquals("{\"size\":\"728x90\",\"promo\":true}", content.getString("creative_metadata"));
    ReadableMap data = content.getMap("creative_data");
    assertEquals(2.5, data.getDouble("discount"), 0);
    assertTrue(data.getBoolean("active"));
    assertEquals("promo", data.getArray("tags").getString(1));
    assertEquals("#FFFFFF", data.getMap("colors").getString("background"));
    assertTrue(data.isNull("badge"));
    assertEquals("FREE", data.getArray("offers").getMap(0).getString("code"));

    assertEquals(2, decision.getArray("events").size());
    assertEquals(17, decision.getArray("events").getMap(1).getInt("id"));
    // The user properties are sent with network 23 and the human_id 42 from the default
    // properties.
    assertEquals("setUserProperties 23 42 ", ShadowLog.getLogsForTag("AdzerkSdk").get(0).msg);
    // With no properties and type 5 alone, the same ad is still chosen.
    assertEquals(1102, ((ReadableMap) decide(null, 23, 667480, 5).value).getInt("ad_id"));
  }

  @Test
  public void noDecisionOrUnknownNetworkRejects() throws Exception {
    // Type 99 matches no ad, so the promise is rejected instead of resolving with null.
    RecordingPromise noAd = decide(23, 667480, 99);
    assertEquals("ADZERK", noAd.code);
    assertEquals("Adzerk decision was null", noAd.message);

    // Network 77 is unknown. It is rejected with the same "ADZERK" code but its own message.
    RecordingPromise unknown = decide(77, 1, 5);
    assertEquals("ADZERK", unknown.code);
    assertEquals("Unknown network 77", unknown.message);
  }
}
