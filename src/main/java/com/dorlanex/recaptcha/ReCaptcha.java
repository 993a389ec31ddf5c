/*
 * Bridges a JavaScript promise to the SafetyNet reCAPTCHA check. verifyWithRecaptcha stores the
 * site key and the promise in fields, replaces the Google API client and starts connecting it. The
 * onConnected callback then runs the check and settles the stored promise with either a map
 * holding the token or a rejection. The check reads the key and promise from fields, so a call
 * made before the previous one finishes sends the earlier check's outcome to the newer promise.
 */
package com.dorlanex.recaptcha;

import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.safetynet.SafetyNet;

public class ReCaptcha extends ReactContextBaseJavaModule implements GoogleApiClient.ConnectionCallbacks {

  private GoogleApiClient mGoogleApiClient;
  private Promise callback;
  private String mSiteKey;

  public ReCaptcha(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void verifyWithRecaptcha(String apiKey, final Promise callback) {
    mSiteKey = apiKey;
    this.callback = callback;

    // A new client is built on every call, after the previous one is disconnected, and only
    // onConnected starts the check. A failed connection rejects this call's promise.
    if (mGoogleApiClient != null) {
      mGoogleApiClient.disconnect();
    }
    mGoogleApiClient = new GoogleApiClient.Builder(getReactApplicationContext())
      .addApi(SafetyNet.API)
      .addConnectionCallbacks(this)
      .addOnConnectionFailedListener(result -> callback.reject("CAPTCHA ERROR", result.toString()))
      .build();

    mGoogleApiClient.connect();
  }

  @Override
  public void onConnected(Bundle bundle) {
    try {
      SafetyNet.SafetyNetApi
        .verifyWithRecaptcha(mGoogleApiClient, mSiteKey)
        .setResultCallback(
          response -> {
            Status status = response.getStatus();
            // A success status is not enough on its own: an empty token also rejects, using the
            // status message as the reason.
            if (status != null && status.isSuccess()) {
              if (!response.getTokenResult().isEmpty()) {
                WritableMap map = Arguments.createMap();
                map.putString("token", response.getTokenResult());
                callback.resolve(map);
              } else {
                callback.reject("CAPTCHA ERROR", response.getStatus().getStatusMessage());
              }
            } else {
              callback.reject("CAPTCHA ERROR", response.getStatus().getStatusMessage());
            }
          }
        );
    } catch (Exception e) {
      // Only exceptions thrown while starting the request are caught here, and they reject with
      // the exception's text.
      callback.reject("CAPTCHA ERROR", e.toString());
    }
  }

  @Override
  public void onConnectionSuspended(int errorcode) {
    // The whole "CAPTCHA CONN SUSPENDED: code " text is the rejection code, and the numeric
    // suspension cause becomes the message.
    callback.reject("CAPTCHA CONN SUSPENDED: code ", Integer.toString(errorcode));
  }

  @Override
  public String getName() {
    // JavaScript reaches this module under this name.
    return "ReCaptcha";
  }
}
