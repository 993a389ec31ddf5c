/*
 * Stand-in for com.adzerk.android.sdk.rest.Decision (the Adzerk SDK, not served): the ad chosen for
 * a placement, read from the inventory file with Gson as the real SDK reads the decision API's JSON.
 */
package com.adzerk.android.sdk.rest;

import java.util.List;

public class Decision {
  private int adId;
  private int campaignId;
  private int creativeId;
  private int flightId;
  private String clickUrl;
  private String impressionUrl;
  private List<Content> contents;
  private List<Event> events;

  public int getAdId() {
    return adId;
  }

  public int getCampaignId() {
    return campaignId;
  }

  public int getCreativeId() {
    return creativeId;
  }

  public int getFlightId() {
    return flightId;
  }

  public String getClickUrl() {
    return clickUrl;
  }

  public String getImpressionUrl() {
    return impressionUrl;
  }

  public List<Content> getContents() {
    return contents;
  }

  public List<Event> getEvents() {
    return events;
  }
}
