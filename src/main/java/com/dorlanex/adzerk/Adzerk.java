/*
 * Bridges a React Native caller to the Adzerk SDK to fetch one ad decision. getDecision turns the
 * JavaScript placement map into an SDK Placement and Request, may set user properties, and asks
 * the SDK for a decision. The SDK listener then flattens the returned Decision into a bridge map
 * and settles the promise. toHashMap and toArrayList turn incoming bridge maps and arrays into
 * plain Java collections for the targeting properties. toWritableMap and toWritableArray turn the
 * creative data back into bridge values; the four converters call each other for nested values and
 * keep no state.
 */
package com.dorlanex.adzerk;

import android.util.Log;

import com.adzerk.android.sdk.AdzerkSdk;
import com.adzerk.android.sdk.rest.Content;
import com.adzerk.android.sdk.rest.Decision;
import com.adzerk.android.sdk.rest.DecisionResponse;
import com.adzerk.android.sdk.rest.Event;
import com.adzerk.android.sdk.rest.Placement;
import com.adzerk.android.sdk.rest.Request;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps no fields of its own: each call reaches the SDK through the instance returned by
 * AdzerkSdk.getInstance.
 */
public class Adzerk extends ReactContextBaseJavaModule {

  public Adzerk(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * Expects placement to hold adTypes (an array of ints), name (a string), and network_id and
   * site_id (ints); properties is optional. The promise is resolved only from the SDK's success
   * callback, and only when the response has a decision for this placement name. It is rejected on
   * an error callback, on a missing decision, or on any exception while building the result.
   */
  @ReactMethod
  public void getDecision(ReadableMap placement, final Promise promise) {

    AdzerkSdk sdk = AdzerkSdk.getInstance();

    // Copies the bridge array into the int[] that the Placement constructor takes; for example [5,
    // 12] becomes {5, 12}, and an empty array gives a zero-length array.
    int adTypes[] = new int[placement.getArray("adTypes").size()];

    for(int i=0; i < placement.getArray("adTypes").size(); i++){
      adTypes[i] = placement.getArray("adTypes").getInt(i);
    }

    // Final because the success listener looks the decision up under this same name.
    final String placementName = placement.getString("name");

    Placement adzPlacement = new Placement(
      placementName,
      placement.getInt("network_id"),
      placement.getInt("site_id"),
      adTypes
    );

    ReadableMap properties = placement.getMap("properties");

    // When properties.user is present, its integer human_id is passed as a string together with
    // the network id, so human_id 42 becomes "42". This happens before the request is built and
    // sent.
    if (properties != null && properties.hasKey("user")) {
      ReadableMap user = properties.getMap("user");
      if (user != null)
        sdk.setUserProperties(placement.getInt("network_id"), Integer.toString(user.getInt("human_id")), "", null);
    }

    // A placement with no "properties" key is sent without targeting properties.
    if (properties != null)
      adzPlacement.setProperties(toHashMap(properties));

    // The request carries only this placement, and the listener reads back only the decision keyed
    // by placementName.
    Request request = new Request.Builder().addPlacement(adzPlacement).build();

    sdk.requestPlacement(request, new AdzerkSdk.DecisionListener() {
      @Override
      public void success(DecisionResponse decisionResponse) {
        // Any exception while copying the decision, such as an unconvertible creative data value,
        // rejects the promise with that exception rather than escaping the callback.
        try {
          WritableMap parsedDecision = Arguments.createMap();
          parsedDecision.putBoolean("success", true);
          Decision placementDecision = decisionResponse.getDecision(placementName);
          if (placementDecision != null) {
            parsedDecision.putInt("ad_id", placementDecision.getAdId());
            parsedDecision.putInt("campaign_id", placementDecision.getCampaignId());
            parsedDecision.putInt("creative_id", placementDecision.getCreativeId());
            parsedDecision.putInt("flight_id", placementDecision.getFlightId());
            parsedDecision.putInt("creative_id", placementDecision.getCreativeId());
            parsedDecision.putString("click_url", placementDecision.getClickUrl());
            parsedDecision.putString("impression_url", placementDecision.getImpressionUrl());
            WritableArray contents = Arguments.createArray();
            for (int i = 0; i < placementDecision.getContents().size(); i++) {
              Content content = placementDecision.getContents().get(i);
              WritableMap parsedContent = Arguments.createMap();
              parsedContent.putString("creative_metadata", content.getCreativeMetadataAsString());
              parsedContent.putString("body", content.getBody());
              parsedContent.putString("type", content.getType());
              parsedContent.putString("template", content.getTemplate());
              parsedContent.putString("custom_template", content.getCustomTemplate());
              parsedContent.putString("title", content.getTitle());

              // toWritableMap takes a HashMap, so any other map type from getCreativeData, such as
              // gson's LinkedTreeMap, is first copied into a new HashMap. If the creative data is
              // null, the HashMap constructor throws and the promise is rejected.
              HashMap<String,Object> creativeData;
              if(content.getCreativeData() instanceof HashMap)
                creativeData = (HashMap) content.getCreativeData();
              else
                creativeData = new HashMap(content.getCreativeData());

              parsedContent.putMap("creative_data", toWritableMap(creativeData));
              contents.pushMap(parsedContent);
            }
            parsedDecision.putArray("contents", contents);

            // events of the decision
            WritableArray events = Arguments.createArray();
            // Each event becomes a map of its id and url, in list order.
            for (int j = 0; j < placementDecision.getEvents().size(); j++) {
              Event event = placementDecision.getEvents().get(j);
              WritableMap parsedEvent = Arguments.createMap();
              parsedEvent.putInt("id", event.getId());
              parsedEvent.putString("url", event.getUrl());
              events.pushMap(parsedEvent);
            }
            parsedDecision.putArray("events", events);

            promise.resolve(parsedDecision);
          } else {
            // A response without a decision under placementName is a rejection, not a resolve with
            // success false.
            promise.reject("ADZERK", "Adzerk decision was null");
          }
        } catch (Exception e) {
          promise.reject("ADZERK", e);
        }
      }

      @Override
      public void error(AdzerkSdk.AdzerkError adzerkError) {
        // The SDK's reason is logged and used as the rejection message. An exception raised here
        // is caught and only logged, so it never propagates back into the SDK.
        try {
          Log.d("ADZERK:: error", adzerkError.getReason());
          promise.reject("ADZERK", adzerkError.getReason());
        } catch (Exception e) {
          Log.d("ADZERK:: error : Catch", e.getMessage());
        }
      }
    });
  }

  @Override
  public String getName() {
    // JavaScript finds this module under this name.
    return "Adzerk";
  }

  /**
   * Recursively copies a bridge map into a HashMap for the Placement properties. Every number
   * arrives as a Double, so 3 becomes 3.0. Nested maps and arrays go back through this method and
   * toArrayList, and any other type throws IllegalArgumentException naming the key.
   */
  public HashMap<String, Object> toHashMap(ReadableMap mFrom) {
    final ReadableMapKeySetIterator it = mFrom.keySetIterator();
    HashMap<String, Object> mTo = new HashMap<>();
    while (it.hasNextKey()) {
      String key = it.nextKey();
      switch (mFrom.getType(key)) {
        case Null:
          mTo.put(key, null);
          break;
        case Boolean:
          mTo.put(key, mFrom.getBoolean(key));
          break;
        case Number:
          // Can be int or double.
          mTo.put(key, mFrom.getDouble(key));
          break;
        case String:
          mTo.put(key, mFrom.getString(key));
          break;
        case Map:
          mTo.put(key, toHashMap(mFrom.getMap(key)));
          break;
        case Array:
          mTo.put(key, toArrayList(mFrom.getArray(key)));
          break;
        default:
          throw new IllegalArgumentException("Could not convert object with key: " + key + " and type " + mFrom.getType(key));
      }
    }
    return mTo;
  }

  /**
   * Array form of toHashMap that keeps element order and null elements; for example [1, "a", null]
   * becomes [1.0, "a", null].
   */
  public ArrayList<Object> toArrayList(ReadableArray aFrom) {
    ArrayList<Object> aTo = new ArrayList<>();
    for (int i = 0; i < aFrom.size(); i++) {
      switch (aFrom.getType(i)) {
        case Null:
          aTo.add(null);
          break;
        case Boolean:
          aTo.add(aFrom.getBoolean(i));
          break;
        //Can be int or double.
        case Number:
          aTo.add(aFrom.getDouble(i));
          break;
        case String:
          aTo.add(aFrom.getString(i));
          break;
        case Map:
          aTo.add(toHashMap(aFrom.getMap(i)));
          break;
        case Array:
          aTo.add(toArrayList(aFrom.getArray(i)));
          break;
        default:
          throw new IllegalArgumentException("Could not convert object at index: " + i + ".");
      }
    }
    return aTo;
  }

  /**
   * Converts back to a bridge map by exact runtime class name. Subclasses such as LinkedHashMap do
   * not match and throw. A null value stays null.
   */
  public WritableMap toWritableMap(HashMap<String, Object> mFrom) {
    WritableMap mTo = Arguments.createMap();
    for (String key: mFrom.keySet()) {
      final Object value = mFrom.get(key);
      if (value == null) {
        mTo.putNull(key);
        continue;
      }
      // A Long or Float value falls to the default branch and throws. For example, 7 held as an
      // Integer goes to putInt, and 7.0 held as a Double goes to putDouble.
      switch(value.getClass().getName()){
        case ("java.lang.String"):
          mTo.putString(key, (String) value);
          break;
        case ("java.lang.Integer"):
          mTo.putInt(key, (Integer) value);
          break;
        case ("java.lang.Boolean"):
          mTo.putBoolean(key, (Boolean) value);
          break;
        case ("java.lang.Double"):
          mTo.putDouble(key, (Double) value);
          break;
        case ("java.util.HashMap"):
          mTo.putMap(key, toWritableMap((HashMap) value));
          break;
        case ("com.google.gson.internal.LinkedTreeMap"):

          /*
          Gson may deliver nested objects as
          "com.google.gson.internal.LinkedTreeMap" instead of
          "java.util.HashMap", handled same as HashMap
          */

          HashMap<String,Object> creativeData;
          if(value instanceof HashMap)
            creativeData = (HashMap) value;
          else
            creativeData = new HashMap((LinkedTreeMap) value);

          mTo.putMap(key, toWritableMap(creativeData));
          break;
        // Nested lists go through toWritableArray, which uses the same class-name dispatch for
        // each element.
        case ("java.util.ArrayList"):
          mTo.putArray(key, toWritableArray((ArrayList<Object>) value));
          break;
        default:
          // The message includes the value's toString, so the failing value appears in the
          // rejection.
          throw new IllegalArgumentException("Could not convert object with key: " + key
            + " and type " + value.getClass().getName()
            + ": " + value.toString());
      }
    }
    return mTo;
  }

  /**
   * Array counterpart of toWritableMap: null elements are kept, and gson's LinkedTreeMap is copied
   * into a HashMap first.
   */
  public WritableArray toWritableArray(ArrayList<Object> aFrom) {
    WritableArray aTo = Arguments.createArray();
    for (int i = 0; i < aFrom.size(); i++) {
      final Object value = aFrom.get(i);
      if (value == null) {
        aTo.pushNull();
        continue;
      }
      // For example, an ArrayList holding a Double 1.5 and a String "x" pushes a double and then a
      // string, in that order.
      switch(value.getClass().getName()){
        case ("java.lang.String"):
          aTo.pushString((String) value);
          break;
        case ("java.lang.Integer"):
          aTo.pushInt((Integer) value);
          break;
        case ("java.lang.Boolean"):
          aTo.pushBoolean((Boolean) value);
          break;
        case ("java.lang.Double"):
          aTo.pushDouble((Double) value);
          break;
        case ("java.util.HashMap"):
          aTo.pushMap(toWritableMap((HashMap) value));
          break;
        case ("com.google.gson.internal.LinkedTreeMap"):
          aTo.pushMap(toWritableMap(new HashMap((LinkedTreeMap) value)));
          break;
        case ("java.util.ArrayList"):
          aTo.pushArray(toWritableArray((ArrayList<Object>) value));
          break;
        default:
          throw new IllegalArgumentException("Could not convert array with class: " + value.getClass().getName() + ".");
      }
    }
    return aTo;
  }
}
