/*
 * Replacement for Leanplum's API service, which cannot be had here. It answers the Leanplum Android
 * SDK's requests (POST <host>/api, form fields, "multi" batches of JSON requests) on 127.0.0.1 and a
 * free port: it keeps the user attributes it receives per user, records tracked events with their
 * values, and serves variable values from a JSON data file (variables.json beside this file unless
 * another is given), read anew for each start/getVars request.
 */
package com.dorlanex.stubs.leanplum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LeanplumServer {
  /** The data file beside this class, relative to the project directory. */
  public static final File DEFAULT_VARIABLES = new File("stubs/com/dorlanex/stubs/leanplum/variables.json");

  /** One tracked event as the SDK sent it. */
  public static final class Event {
    public final String userId;
    public final String name;
    public final double value;
    public final String info;
    public final Map<String, Object> params;

    Event(String userId, String name, double value, String info, Map<String, Object> params) {
      this.userId = userId;
      this.name = name;
      this.value = value;
      this.info = info;
      this.params = params;
    }

    @Override
    public String toString() {
      return name + " value=" + value + " info=" + info + " params=" + params + " user=" + userId;
    }
  }

  private final HttpServer http;
  private final File variablesFile;
  private final Map<String, Map<String, Object>> userAttributes = new ConcurrentHashMap<>();
  private final List<Event> events = new CopyOnWriteArrayList<>();

  private LeanplumServer(File variablesFile) throws IOException {
    this.variablesFile = variablesFile;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    http.createContext("/api", this::handle);
  }

  /** Starts a server on 127.0.0.1 and a free port that serves the variables of the given file. */
  public static LeanplumServer start(File variablesFile) throws IOException {
    LeanplumServer server = new LeanplumServer(variablesFile);
    server.http.start();
    return server;
  }

  public static LeanplumServer start() throws IOException {
    return start(DEFAULT_VARIABLES);
  }

  /** The "host:port" to hand to Leanplum.setApiConnectionSettings. */
  public String host() {
    return "127.0.0.1:" + http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
  }

  /** Each user's attributes, merged over every setUserAttributes call, by user id. */
  public Map<String, Map<String, Object>> userAttributes() {
    return userAttributes;
  }

  public List<Event> events() {
    return events;
  }

  /**
   * No appId or client key is checked here, unlike Leanplum's API, which rejects requests without
   * valid app keys.
   */
  private void handle(HttpExchange exchange) throws IOException {
    byte[] body;
    int status = 200;
    try {
      Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      JSONArray requests;
      if ("multi".equals(form.get("action"))) {
        requests = new JSONObject(form.get("data")).getJSONArray("data");
      } else {
        requests = new JSONArray().put(new JSONObject(form));
      }
      JSONArray responses = new JSONArray();
      for (int i = 0; i < requests.length(); i++) {
        responses.put(answer(requests.getJSONObject(i)));
      }
      body = new JSONObject().put("response", responses).toString().getBytes(StandardCharsets.UTF_8);
    } catch (Exception e) {
      status = 400;
      body = ("{\"response\":[{\"success\":false,\"error\":{\"message\":" + JSONObject.quote(String.valueOf(e)) + "}}]}")
          .getBytes(StandardCharsets.UTF_8);
    }
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private JSONObject answer(JSONObject request) throws IOException, JSONException {
    JSONObject response = new JSONObject().put("success", true);
    if (request.has("reqId")) {
      response.put("reqId", request.getString("reqId"));
    }
    String userId = request.optString("userId");
    switch (request.optString("action")) {
      case "start":
      case "getVars":
        response.put("vars", new JSONObject(new String(Files.readAllBytes(variablesFile.toPath()), StandardCharsets.UTF_8)));
        break;
      case "setUserAttributes":
        String newUserId = request.optString("newUserId");
        Map<String, Object> attributes = userAttributes.computeIfAbsent(
            newUserId.isEmpty() ? userId : newUserId, id -> new ConcurrentHashMap<>());
        JSONObject received = new JSONObject(request.optString("userAttributes", "{}"));
        for (Iterator<String> keys = received.keys(); keys.hasNext(); ) {
          String key = keys.next();
          Object value = received.get(key);
          if (value == JSONObject.NULL) {
            attributes.remove(key);
          } else {
            attributes.put(key, value);
          }
        }
        break;
      case "track":
        Map<String, Object> params = new TreeMap<>();
        JSONObject sentParams = new JSONObject(request.optString("params", "{}"));
        for (Iterator<String> keys = sentParams.keys(); keys.hasNext(); ) {
          String key = keys.next();
          params.put(key, sentParams.isNull(key) ? null : sentParams.get(key));
        }
        events.add(new Event(userId, request.optString("event"), request.optDouble("value", 0),
            request.optString("info"), params));
        break;
      default:
        break;
    }
    return response;
  }

  private static Map<String, String> parseForm(String body) {
    Map<String, String> form = new HashMap<>();
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return form;
  }
}
