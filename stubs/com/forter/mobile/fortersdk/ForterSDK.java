/*
 * Stand-in for the Forter fraud-prevention SDK (com.forter.mobile.fortersdk), which no package
 * registry here serves. It holds only the members the app calls, and records each call by writing
 * it to the log under the tag "ForterSDK"; nothing is sent anywhere.
 */
package com.forter.mobile.fortersdk;

import android.util.Log;

import com.forter.mobile.fortersdk.models.ForterAccountIDType;
import com.forter.mobile.fortersdk.models.NavigationType;
import com.forter.mobile.fortersdk.models.TrackType;

public class ForterSDK {
  private static final String TAG = "ForterSDK";
  private static final ForterSDK INSTANCE = new ForterSDK();

  public static ForterSDK getInstance() {
    return INSTANCE;
  }

  public void setAccountUID(ForterAccountIDType type, String accountId) {
    Log.i(TAG, "setAccountUID " + type + " " + accountId);
  }

  public void trackNavigation(NavigationType type, String screenName) {
    Log.i(TAG, "trackNavigation " + type + " " + screenName);
  }

  public void trackAction(TrackType type) {
    Log.i(TAG, "trackAction " + type);
  }

  public void trackAction(TrackType type, String value) {
    Log.i(TAG, "trackAction " + type + " " + value);
  }
}
