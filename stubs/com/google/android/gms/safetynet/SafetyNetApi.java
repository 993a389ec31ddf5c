/*
 * Stand-in for com.google.android.gms.safetynet.SafetyNetApi (play-services-safetynet). The real
 * reCAPTCHA check runs in the on-device Google Play services and Google's servers; this one answers
 * a fresh random token for any non-empty site key, and a failure status for an empty one, through
 * PendingResult on the main looper.
 */
package com.google.android.gms.safetynet;

import android.text.TextUtils;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.UUID;

public final class SafetyNetApi {
  /** SafetyNetStatusCodes.RECAPTCHA_INVALID_SITEKEY of the real API. */
  private static final int RECAPTCHA_INVALID_SITEKEY = 12007;

  public interface RecaptchaTokenResult extends Result {
    String getTokenResult();
  }

  public PendingResult<RecaptchaTokenResult> verifyWithRecaptcha(GoogleApiClient client, String siteKey) {
    final boolean valid = !TextUtils.isEmpty(siteKey);
    final String token = valid ? UUID.randomUUID().toString() : null;
    final Status status = valid
        ? new Status(CommonStatusCodes.SUCCESS)
        : new Status(RECAPTCHA_INVALID_SITEKEY, "Invalid reCAPTCHA site key");
    return new PendingResult<>(new RecaptchaTokenResult() {
      @Override
      public String getTokenResult() {
        return token;
      }

      @Override
      public Status getStatus() {
        return status;
      }
    });
  }
}
