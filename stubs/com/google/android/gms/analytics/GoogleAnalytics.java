/*
 * Stand-in for Google Analytics (play-services-analytics 17.0.0), which the registry serves only as
 * an empty shell without play-services-analytics-impl. It holds only the members the app calls.
 * newTracker reads the tracking id from the tracker's XML resource; nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

public class GoogleAnalytics {
  private static GoogleAnalytics instance;

  private final Context context;

  private GoogleAnalytics(Context context) {
    this.context = context;
  }

  public static synchronized GoogleAnalytics getInstance(Context context) {
    if (instance == null) {
      instance = new GoogleAnalytics(context.getApplicationContext());
    }
    return instance;
  }

  /** Reads {@code <string name="ga_trackingId">} from the tracker's XML configuration. */
  public Tracker newTracker(int configResId) {
    String trackingId = null;
    try (XmlResourceParser parser = context.getResources().getXml(configResId)) {
      for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
        if (e == XmlPullParser.START_TAG && "string".equals(parser.getName())
            && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
          trackingId = parser.nextText().trim();
        }
      }
    } catch (Exception e) {
      throw new IllegalArgumentException("Could not read tracker configuration " + configResId, e);
    }
    return new Tracker(trackingId);
  }
}
