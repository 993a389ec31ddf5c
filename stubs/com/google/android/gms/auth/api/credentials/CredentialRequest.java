/*
 * Stand-in for com.google.android.gms.auth.api.credentials.CredentialRequest (play-services-auth):
 * which kinds of credential a request asks for.
 */
package com.google.android.gms.auth.api.credentials;

public final class CredentialRequest {
  private final boolean supportsPasswordLogin;

  private CredentialRequest(boolean supportsPasswordLogin) {
    this.supportsPasswordLogin = supportsPasswordLogin;
  }

  boolean isPasswordLoginSupported() {
    return supportsPasswordLogin;
  }

  public static final class Builder {
    private boolean supportsPasswordLogin;

    public Builder setSupportsPasswordLogin(boolean supportsPasswordLogin) {
      this.supportsPasswordLogin = supportsPasswordLogin;
      return this;
    }

    /** Federated account types: the stand-in store holds password credentials only, so none match. */
    public Builder setAccountTypes(String... accountTypes) {
      return this;
    }

    public CredentialRequest build() {
      return new CredentialRequest(supportsPasswordLogin);
    }
  }
}
