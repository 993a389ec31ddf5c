/*
 * Stand-in for com.adzerk.android.sdk.rest.Placement (the Adzerk SDK, not served): one ad slot of a
 * decision request.
 */
package com.adzerk.android.sdk.rest;

import java.util.Map;

public class Placement {
  private final String name;
  private final long networkId;
  private final long siteId;
  private final int[] adTypes;
  private Map<String, Object> properties;

  public Placement(String name, long networkId, long siteId, int[] adTypes) {
    this.name = name;
    this.networkId = networkId;
    this.siteId = siteId;
    this.adTypes = adTypes;
  }

  public String getName() {
    return name;
  }

  public long getNetworkId() {
    return networkId;
  }

  public long getSiteId() {
    return siteId;
  }

  public int[] getAdTypes() {
    return adTypes;
  }

  /** Targeting properties; the stand-in's inventory does not target on them. */
  public void setProperties(Map<String, Object> properties) {
    this.properties = properties;
  }
}
