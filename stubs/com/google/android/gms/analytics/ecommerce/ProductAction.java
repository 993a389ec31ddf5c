/*
 * Stand-in for Google Analytics' ecommerce ProductAction (play-services-analytics, not served):
 * keeps the action and the values set and gives them as the hit's product action parameters.
 */
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {
  private final Map<String, String> params = new HashMap<>();

  public ProductAction(String action) {
    params.put("&pa", action);
  }

  public ProductAction setProductActionList(String list) {
    params.put("&pal", list);
    return this;
  }

  public ProductAction setCheckoutStep(int step) {
    params.put("&cos", Integer.toString(step));
    return this;
  }

  public ProductAction setTransactionId(String id) {
    params.put("&ti", id);
    return this;
  }

  public ProductAction setTransactionAffiliation(String affiliation) {
    params.put("&ta", affiliation);
    return this;
  }

  public ProductAction setTransactionRevenue(double revenue) {
    params.put("&tr", Double.toString(revenue));
    return this;
  }

  public ProductAction setTransactionTax(double tax) {
    params.put("&tt", Double.toString(tax));
    return this;
  }

  public Map<String, String> build() {
    return new HashMap<>(params);
  }
}
