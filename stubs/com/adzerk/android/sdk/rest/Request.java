/*
 * Stand-in for com.adzerk.android.sdk.rest.Request (the Adzerk SDK, not served): the placements of
 * one decision request.
 */
package com.adzerk.android.sdk.rest;

import java.util.ArrayList;
import java.util.List;

public class Request {
  private final List<Placement> placements;

  private Request(List<Placement> placements) {
    this.placements = placements;
  }

  public List<Placement> getPlacements() {
    return placements;
  }

  public static class Builder {
    private final List<Placement> placements = new ArrayList<>();

    public Builder addPlacement(Placement placement) {
      placements.add(placement);
      return this;
    }

    public Request build() {
      return new Request(placements);
    }
  }
}
