/*
 * Stand-in for com.google.android.gms.common.api.PendingResult (play-services-base). It carries the
 * answer of a stand-in service call and hands it to the callback on the main looper, as the real
 * one does once Google Play services has answered.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
  private final R result;

  public PendingResult(R result) {
    this.result = result;
  }

  public void setResultCallback(ResultCallback<? super R> callback) {
    new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
  }
}
