package com.dorlanex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorlanex.stubs.leanplum.LeanplumServer;
import com.leanplum.Leanplum;
import com.leanplum.callbacks.VariablesChangedCallback;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * What reached the tracking SDKs: the Leanplum replacement server (started once, on 127.0.0.1 and a
 * free port, and named by the leanplum.api.host setting so that MainApplication starts Leanplum
 * against it), GA hits, Forter calls and AppsFlyer events from the log, and Crashlytics' files.
 */
public final class SdkRecords {
  /**
   * Shared by every test that calls leanplum(), so its recorded events pile up across tests.
   */
  private static LeanplumServer leanplum;

  /** Call before the application is created (e.g. in @BeforeClass). */
  public static synchronized LeanplumServer leanplum() throws Exception {
    // Started at most once; synchronized so two callers can't start two servers.
    if (leanplum == null) {
      leanplum = LeanplumServer.start();
      // MainApplication reads this property when it starts Leanplum, so it has to be set first.
      System.setProperty("leanplum.api.host", leanplum.host());
    }
    return leanplum;
  }

  /** Runs the main looper and Robolectric's clock (Leanplum's callbacks wait on them) until done. */
  public static void await(BooleanSupplier done) throws InterruptedException {
    // At most 200 rounds: about 5 s of real sleep and 20 s of Robolectric clock before giving up.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(25);
    }
    // Checked once more so a condition met during the last round still passes.
    if (!done.getAsBoolean()) throw new AssertionError("timed out");
  }

  /** Leanplum holds events until its next request sent at once: a content update sends them. */
  public static List<LeanplumServer.Event> leanplumEventsAfter(int from) throws Exception {
    AtomicBoolean done = new AtomicBoolean();
    // The content update is the request that carries held-back events; its callback marks the
    // response as back.
    Leanplum.forceContentUpdate(new VariablesChangedCallback() {
      @Override public void variablesChanged() { done.set(true); }
    });
    await(done::get);
    List<LeanplumServer.Event> all = leanplum().events();
    // Copied so later events don't change the result; from must not exceed the number of events.
    return new ArrayList<>(all.subList(from, all.size()));
  }

  public static List<String> logs(String tag) {
    return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
  }

  /** Each GA hit's Measurement Protocol parameters. */
  public static List<Map<String, String>> gaHits() {
    List<Map<String, String>> hits = new ArrayList<>();
    for (String hit : logs("GoogleAnalytics")) {
      Map<String, String> params = new TreeMap<>();
      // Each log line starts with "send "; every parameter must contain '=', and only values are
      // URL-decoded. "send v=1&t=event" gives {t=event, v=1}.
      for (String p : hit.substring("send ".length()).split("&")) {
        params.put(p.substring(0, p.indexOf('=')), URLDecoder.decode(p.substring(p.indexOf('=') + 1), StandardCharsets.UTF_8));
      }
      hits.add(params);
    }
    return hits;
  }

  /** Reads until the value read is done (a read that throws is not). */
  @SuppressWarnings("unchecked")
  public static <T> T poll(Callable<T> read, Predicate<T> done) throws InterruptedException {
    // A one-element array, since the lambda can't assign a local. await throws on timeout, so what
    // is returned passed done.
    Object[] last = new Object[1];
    await(() -> {
      try {
        last[0] = read.call();
        return done.test((T) last[0]);
      } catch (Exception e) {
        // A read that throws counts as not done and is retried on the next round.
        return false;
      }
    });
    return (T) last[0];
  }

  /** The event names AppsFlyer's debug log shows (besides its launch). */
  public static List<String> appsFlyerEvents() {
    String mark = "sendTrackingWithEvent: ";
    // Launch is left out; the name is the text after the mark.
    return logs("AppsFlyer_6.13.0").stream().filter(m -> m.contains(mark) && !m.endsWith(mark + "Launch"))
        .map(m -> m.substring(m.indexOf(mark) + mark.length())).collect(Collectors.toList());
  }

  /** A file of the current Crashlytics session. */
  public static File crashlyticsFile(Context context, String name) {
    File sessions = new File(context.getFilesDir(), ".crashlytics.v3/" + context.getPackageName() + "/open-sessions");
    // Expects exactly one open session: listFiles gives no order, and null if the directory is
    // absent.
    return new File(sessions.listFiles()[0], name);
  }

  public static JSONObject crashlyticsJson(Context context, String name) throws Exception {
    return new JSONObject(new String(Files.readAllBytes(crashlyticsFile(context, name).toPath()), StandardCharsets.UTF_8));
  }

  /** The messages of Crashlytics' "userlog": a QueueFile (16-byte header, then length-led "<time> <message>\n"). */
  public static List<String> crashlyticsLog(Context context) throws Exception {
    ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(crashlyticsFile(context, "userlog").toPath()));
    List<String> messages = new ArrayList<>();
    // The header's int at offset 4 is the entry count and at offset 8 the first entry's position;
    // ByteBuffer reads big-endian.
    for (int i = 0, count = file.getInt(4), pos = file.getInt(8); i < count; i++) {
      int length = file.getInt(pos);
      String entry = new String(file.array(), pos + 4, length, StandardCharsets.UTF_8);
      // Drops the time up to the first space and the trailing newline: "1700 hello\n" gives
      // "hello".
      messages.add(entry.substring(entry.indexOf(' ') + 1).trim());
      // Entries sit back to back: a 4-byte length, then that many bytes.
      pos += 4 + length;
    }
    return messages;
  }

  /** The exception of the recorded non-fatal event {@code index}: "type: reason / cause type: cause reason". */
  public static String crashlyticsError(Context context, int index) throws Exception {
    // File names are zero-padded to ten digits: index 3 reads "event0000000003".
    JSONObject e = crashlyticsJson(context, String.format("event%010d", index)).getJSONObject("app")
        .getJSONObject("execution").getJSONObject("exception");
    // Every event read must have a cause; getJSONObject throws if causedBy is absent.
    JSONObject cause = e.getJSONObject("causedBy");
    return e.getString("type") + ": " + e.getString("reason") + " / " + cause.getString("type") + ": " + cause.getString("reason");
  }
}
