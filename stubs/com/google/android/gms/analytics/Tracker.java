/*
 * Stand-in for Google Analytics' Tracker (play-services-analytics, not served). send merges the
 * tracker's own parameters (tracking id, screen name) into the hit and records the hit by writing its
 * Measurement Protocol payload ("t=event&ec=...") to the log under the tag "GoogleAnalytics";
 * nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class Tracker {
  private static final String TAG = "GoogleAnalytics";

  private final Map<String, String> params = new TreeMap<>();

  Tracker(String trackingId) {
    params.put("&tid", trackingId);
  }

  public void setScreenName(String screenName) {
    params.put("&cd", screenName);
  }

  public void send(Map<String, String> hit) {
    Map<String, String> sent = new TreeMap<>(params);
    sent.putAll(hit);
    StringBuilder payload = new StringBuilder();
    for (Map.Entry<String, String> e : sent.entrySet()) {
      if (e.getValue() != null) {
        payload.append(payload.length() == 0 ? "" : "&").append(e.getKey().substring(1)).append('=')
            .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
      }
    }
    Log.i(TAG, "send " + payload);
  }
}
