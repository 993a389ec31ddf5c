/*
 * Stand-in for com.google.android.gms.auth.api.credentials.CredentialsApi (play-services-auth), the
 * Smart Lock for Passwords store that lives in the on-device Google Play services. This one keeps
 * the last saved password credential in the app's own SharedPreferences and answers through
 * PendingResult on the main looper.
 */
package com.google.android.gms.auth.api.credentials;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class CredentialsApi {
  private static final String STORE = "com.google.android.gms.auth.api.credentials";

  private static SharedPreferences store(GoogleApiClient client) {
    return client.getContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
  }

  public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
    store(client).edit()
        .putString("id", credential.getId())
        .putString("password", credential.getPassword())
        .putString("name", credential.getName())
        .apply();
    return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
  }

  /**
   * Answers success with the stored credential when the request accepts password credentials, and
   * SIGN_IN_REQUIRED when there is none to give.
   */
  public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
    SharedPreferences prefs = store(client);
    final Credential credential = request.isPasswordLoginSupported() && prefs.contains("id")
        ? new Credential(prefs.getString("id", null), prefs.getString("password", null), prefs.getString("name", null))
        : null;
    final Status status = new Status(credential != null ? CommonStatusCodes.SUCCESS : CommonStatusCodes.SIGN_IN_REQUIRED);
    return new PendingResult<>(new CredentialRequestResult() {
      @Override
      public Credential getCredential() {
        return credential;
      }

      @Override
      public Status getStatus() {
        return status;
      }
    });
  }
}
