/*
 * Stand-in for Google Analytics' HitBuilders (play-services-analytics, not served). The builders
 * turn the values set into the hit's Measurement Protocol parameters, as the real ones do.
 */
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HitBuilders {

  public static class HitBuilder<T extends HitBuilder> {
    private final Map<String, String> params = new HashMap<>();
    private final List<Product> products = new ArrayList<>();
    private ProductAction productAction;

    /**
     * set is protected here, unlike Google Analytics' HitBuilder, where it is public, so code
     * outside these builders cannot set a raw parameter.
     */
    @SuppressWarnings("unchecked")
    protected T set(String name, String value) {
      params.put(name, value);
      return (T) this;
    }

    public T setCustomDimension(int index, String dimension) {
      return set("&cd" + index, dimension);
    }

    @SuppressWarnings("unchecked")
    public T addProduct(Product product) {
      products.add(product);
      return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setProductAction(ProductAction action) {
      productAction = action;
      return (T) this;
    }

    public Map<String, String> build() {
      Map<String, String> hit = new HashMap<>(params);
      if (productAction != null) {
        hit.putAll(productAction.build());
      }
      for (int i = 0; i < products.size(); i++) {
        hit.putAll(products.get(i).build("&pr" + (i + 1)));
      }
      return hit;
    }
  }

  public static class EventBuilder extends HitBuilder<EventBuilder> {
    public EventBuilder() {
      set("&t", "event");
    }

    public EventBuilder setCategory(String category) {
      return set("&ec", category);
    }

    public EventBuilder setAction(String action) {
      return set("&ea", action);
    }

    public EventBuilder setLabel(String label) {
      return set("&el", label);
    }

    public EventBuilder setValue(long value) {
      return set("&ev", Long.toString(value));
    }
  }

  public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
    public ScreenViewBuilder() {
      set("&t", "screenview");
    }
  }
}
