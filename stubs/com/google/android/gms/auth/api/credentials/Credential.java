/*
 * Stand-in for com.google.android.gms.auth.api.credentials.Credential (play-services-auth): a
 * password credential, that is an id (the user name) with a password and an optional display name.
 */
package com.google.android.gms.auth.api.credentials;

import android.os.Parcel;
import android.os.Parcelable;

public final class Credential implements Parcelable {
  public static final String EXTRA_KEY = "com.google.android.gms.credentials.Credential";

  private final String id;
  private final String password;
  private final String name;

  Credential(String id, String password, String name) {
    this.id = id;
    this.password = password;
    this.name = name;
  }

  public String getId() {
    return id;
  }

  public String getPassword() {
    return password;
  }

  public String getName() {
    return name;
  }

  /** Password credentials carry no account type, and the stand-in holds only those. */
  public String getAccountType() {
    return null;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(id);
    out.writeString(password);
    out.writeString(name);
  }

  public static final Creator<Credential> CREATOR = new Creator<Credential>() {
    @Override
    public Credential createFromParcel(Parcel in) {
      return new Credential(in.readString(), in.readString(), in.readString());
    }

    @Override
    public Credential[] newArray(int size) {
      return new Credential[size];
    }
  };

  public static final class Builder {
    private final String id;
    private String password;

    public Builder(String id) {
      this.id = id;
    }

    public Builder setPassword(String password) {
      this.password = password;
      return this;
    }

    public Credential build() {
      return new Credential(id, password, null);
    }
  }
}
