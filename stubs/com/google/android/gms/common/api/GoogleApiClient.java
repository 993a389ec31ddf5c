/*
 * Stand-in for com.google.android.gms.common.api.GoogleApiClient (play-services-base). The real
 * client binds to the on-device Google Play services, which cannot run here. This one connects
 * asynchronously on the main looper, as the real one does, and then calls its ConnectionCallbacks;
 * the stand-in services are always there, so a connection never fails.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

  public interface ConnectionCallbacks {
    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause);
  }

  public interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
  }

  private final Context context;
  private final List<ConnectionCallbacks> callbacks;
  private boolean connecting;
  private boolean connected;

  private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
    this.context = context;
    this.callbacks = callbacks;
  }

  /** The context the client was built with; the stand-in services keep their data through it. */
  public Context getContext() {
    return context;
  }

  public void connect() {
    connecting = true;
    new Handler(Looper.getMainLooper()).post(() -> {
      if (!connecting) {
        return;
      }
      connected = true;
      for (ConnectionCallbacks callback : callbacks) {
        callback.onConnected(null);
      }
    });
  }

  public void disconnect() {
    connecting = false;
    connected = false;
  }

  public boolean isConnected() {
    return connected;
  }

  public static final class Builder {
    private final Context context;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

    public Builder(Context context) {
      this.context = context;
    }

    /** The stand-in services need no set-up of their own, so the Api is only accepted. */
    public Builder addApi(Api api) {
      return this;
    }

    public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
      callbacks.add(callback);
      return this;
    }

    public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
      return this;
    }

    public GoogleApiClient build() {
      return new GoogleApiClient(context, callbacks);
    }
  }
}
