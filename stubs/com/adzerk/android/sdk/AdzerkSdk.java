/*
 * Stand-in for the Adzerk ad-serving SDK (com.adzerk.android.sdk), which no package registry here
 * serves. Instead of asking Adzerk's decision API, requestPlacement picks ads from the small
 * inventory file beside it (inventory.json, shipped from src/main/resources): for each placement the
 * first ad whose network, site and one of the placement's ad types match becomes its decision.
 * Answers reach the listener on the main looper, as the real SDK's do. setUserProperties records
 * the call in the log under the tag "AdzerkSdk"; nothing is sent anywhere.
 */
package com.adzerk.android.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.adzerk.android.sdk.rest.Decision;
import com.adzerk.android.sdk.rest.DecisionResponse;
import com.adzerk.android.sdk.rest.Placement;
import com.adzerk.android.sdk.rest.Request;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdzerkSdk {
  private static final String TAG = "AdzerkSdk";
  private static final String INVENTORY = "inventory.json";
  private static final AdzerkSdk INSTANCE = new AdzerkSdk();

  public interface DecisionListener {
    void success(DecisionResponse response);

    void error(AdzerkError error);
  }

  /** Listener for setUserProperties; the app passes none, so the stand-in never calls one. */
  public interface UserListener {
  }

  public static class AdzerkError {
    private final String reason;

    AdzerkError(String reason) {
      this.reason = reason;
    }

    public String getReason() {
      return reason;
    }
  }

  /** The inventory file: the networks it knows and their ads, in order. */
  private static final class Inventory {
    List<Long> networks;
    List<Ad> ads;
  }

  private static final class Ad {
    long network;
    long site;
    int adType;
    Decision decision;
  }

  public static AdzerkSdk getInstance() {
    return INSTANCE;
  }

  public void setUserProperties(long networkId, String userKey, String json, UserListener listener) {
    Log.i(TAG, "setUserProperties " + networkId + " " + userKey + " " + json);
  }

  public void requestPlacement(Request request, final DecisionListener listener) {
    Handler main = new Handler(Looper.getMainLooper());
    Inventory inventory;
    try (Reader in = new InputStreamReader(AdzerkSdk.class.getResourceAsStream(INVENTORY), StandardCharsets.UTF_8)) {
      inventory = new Gson().fromJson(in, Inventory.class);
    } catch (IOException e) {
      final AdzerkError error = new AdzerkError("Inventory unreadable: " + e);
      main.post(() -> listener.error(error));
      return;
    }
    final Map<String, Decision> decisions = new HashMap<>();
    for (Placement placement : request.getPlacements()) {
      if (!inventory.networks.contains(placement.getNetworkId())) {
        final AdzerkError error = new AdzerkError("Unknown network " + placement.getNetworkId());
        main.post(() -> listener.error(error));
        return;
      }
      Decision decision = firstMatch(inventory, placement);
      if (decision != null) {
        decisions.put(placement.getName(), decision);
      }
    }
    main.post(() -> listener.success(new DecisionResponse(decisions)));
  }

  private static Decision firstMatch(Inventory inventory, Placement placement) {
    for (Ad ad : inventory.ads) {
      if (ad.network == placement.getNetworkId() && ad.site == placement.getSiteId()) {
        for (int adType : placement.getAdTypes()) {
          if (ad.adType == adType) {
            return ad.decision;
          }
        }
      }
    }
    return null;
  }
}
