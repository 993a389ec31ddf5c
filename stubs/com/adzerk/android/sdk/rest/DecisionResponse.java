/*
 * Stand-in for com.adzerk.android.sdk.rest.DecisionResponse (the Adzerk SDK, not served): the
 * decisions of a request by placement name; a placement with no ad has none.
 */
package com.adzerk.android.sdk.rest;

import java.util.Map;

public class DecisionResponse {
  private final Map<String, Decision> decisions;

  public DecisionResponse(Map<String, Decision> decisions) {
    this.decisions = decisions;
  }

  public Decision getDecision(String placementName) {
    return decisions.get(placementName);
  }
}
