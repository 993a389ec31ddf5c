/*
 * Stand-in for com.adzerk.android.sdk.rest.Event (the Adzerk SDK, not served): a tracking event of a
 * decision.
 */
package com.adzerk.android.sdk.rest;

public class Event {
  private int id;
  private String url;

  public int getId() {
    return id;
  }

  public String getUrl() {
    return url;
  }
}
