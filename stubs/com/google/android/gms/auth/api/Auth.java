/*
 * Stand-in for com.google.android.gms.auth.api.Auth (play-services-auth, which stays off the
 * classpath because it reaches the on-device Google Play services): the entry to the stand-in
 * Credentials API (Smart Lock for Passwords).
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.common.api.Api;

public final class Auth {
  public static final Api CREDENTIALS_API = new Api();
  public static final CredentialsApi CredentialsApi = new CredentialsApi();

  private Auth() {
  }
}
