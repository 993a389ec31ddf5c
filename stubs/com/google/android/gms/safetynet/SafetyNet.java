/*
 * Stand-in for com.google.android.gms.safetynet.SafetyNet (play-services-safetynet, which stays off
 * the classpath because it reaches the on-device Google Play services): the entry to the stand-in
 * SafetyNet reCAPTCHA API.
 */
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.Api;

public final class SafetyNet {
  public static final Api API = new Api();
  public static final SafetyNetApi SafetyNetApi = new SafetyNetApi();

  private SafetyNet() {
  }
}
