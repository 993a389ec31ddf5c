/*
 * Stand-in for com.adzerk.android.sdk.rest.Content (the Adzerk SDK, not served): one content item of
 * a decision. As with the real SDK's Gson parsing, creative data arrives as a map whose numbers are
 * Doubles and whose nested objects are Gson maps.
 */
package com.adzerk.android.sdk.rest;

import com.google.gson.JsonElement;

import java.util.Map;

public class Content {
  private String type;
  private String template;
  private String customTemplate;
  private String body;
  private String title;
  private JsonElement creativeMetadata;
  private Map<String, Object> creativeData;

  public String getType() {
    return type;
  }

  public String getTemplate() {
    return template;
  }

  public String getCustomTemplate() {
    return customTemplate;
  }

  public String getBody() {
    return body;
  }

  public String getTitle() {
    return title;
  }

  /** The creative's metadata as JSON text, or null when it has none. */
  public String getCreativeMetadataAsString() {
    return creativeMetadata == null ? null : creativeMetadata.toString();
  }

  public Map<String, Object> getCreativeData() {
    return creativeData;
  }
}
