/*
 * Stand-in for the listener of Xiaomi's GetApps install-referrer library (not served). AppsFlyer's SDK
 * implements it, so the JVM's verifier needs the interface; GetAppsReferrerClient stays absent, so
 * AppsFlyer's probe for the library finds it missing and leaves the feature off.
 */
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
  void onGetAppsReferrerSetupFinished(int responseCode);

  void onGetAppsServiceDisconnected();
}
