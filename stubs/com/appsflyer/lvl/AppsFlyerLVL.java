/*
 * Stand-in for AppsFlyer's optional license-verification library (com.appsflyer:lvl), which no
 * package registry here serves. AppsFlyer's SDK refers to it and the JVM's verifier needs the class;
 * checkLicense fails as it does where the library is missing, so AppsFlyer goes on without it.
 */
package com.appsflyer.lvl;

import android.content.Context;

public class AppsFlyerLVL {

  public interface resultListener {
    void onLvlResult(String signedData, String signature);

    void onLvlFailure(Exception e);
  }

  public static void checkLicense(long nonce, Context context, resultListener listener) {
    throw new UnsupportedOperationException("The AppsFlyer LVL library is not available");
  }
}
