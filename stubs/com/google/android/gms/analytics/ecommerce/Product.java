/*
 * Stand-in for Google Analytics' ecommerce Product (play-services-analytics, not served): keeps the
 * values set and gives them as the hit's product parameters.
 */
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {
  private final Map<String, String> values = new HashMap<>();

  public Product setId(String id) {
    values.put("id", id);
    return this;
  }

  public Product setName(String name) {
    values.put("nm", name);
    return this;
  }

  public Product setPrice(double price) {
    values.put("pr", Double.toString(price));
    return this;
  }

  public Product setCategory(String category) {
    values.put("ca", category);
    return this;
  }

  public Product setQuantity(int quantity) {
    values.put("qt", Integer.toString(quantity));
    return this;
  }

  /** The product's parameters, each name led by the prefix (e.g. "&pr1"). */
  public Map<String, String> build(String prefix) {
    Map<String, String> params = new HashMap<>();
    for (Map.Entry<String, String> e : values.entrySet()) {
      params.put(prefix + e.getKey(), e.getValue());
    }
    return params;
  }
}
