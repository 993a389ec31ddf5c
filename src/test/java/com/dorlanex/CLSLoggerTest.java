package com.dorlanex;

import static com.dorlanex.SdkRecords.crashlyticsError;
import static com.dorlanex.SdkRecords.crashlyticsJson;
import static com.dorlanex.SdkRecords.crashlyticsLog;
import static com.dorlanex.SdkRecords.poll;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dorlanex.clsLogger.CLSLogger;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class CLSLoggerTest {
  private CLSLogger logger;
  private Context context;

  @Before
  public void setUp() throws Exception {
    ReactBridge bridge = new ReactBridge();
    logger = bridge.module("CLSLogger");
    context = bridge.context;
  }

  @Test
  public void logWritesEveryTypeToTheCrashlyticsLog() throws Exception {
    logger.log(JavaOnlyArray.of("checkout opened", 7, false, null,
        JavaOnlyMap.of("items", 2), JavaOnlyArray.of("a", JavaOnlyArray.of(1.5))));
    // Numbers are written as doubles, so 7 becomes "7.0". Null becomes "null", and maps and arrays
    // appear in their string form.
    assertEquals(List.of("checkout opened", "7.0", "false", "null", "{items=2.0}", "[a, [1.5]]"),
        poll(() -> crashlyticsLog(context), l -> l.size() == 6));
  }

  @Test
  public void userInfoAndAttributesBecomeUserIdAndKeys() throws Exception {
    logger.setUserInfo("ana@example.org", "Ana", "token-9");
    logger.setUserAttribute("zip", "10001");
    // Polled because Crashlytics writes its files asynchronously.
    assertEquals("token-9", poll(() -> crashlyticsJson(context, "user-data").getString("userId"), id -> true));
    JSONObject keys = poll(() -> crashlyticsJson(context, "keys"), k -> k.has("zip"));
    // Only email, name and the attribute become keys. The token becomes the userId instead.
    assertEquals(3, keys.length());
    assertEquals("ana@example.org", keys.getString("email"));
    assertEquals("Ana", keys.getString("name"));
    assertEquals("10001", keys.getString("zip"));
  }

  @Test
  public void logErrorRecordsTheNamedExceptionWithErrorInfoAsCause() throws Exception {
    // addPaymentFailed maps to its own exception class, and an unknown name falls back to
    // java.lang.Exception. In both cases the info becomes a Throwable cause.
    logger.logError("Card declined", "code 51", "addPaymentFailed");
    logger.logError("Odd state", "step 3", "somethingElse");
    assertEquals("com.dorlanex.clsLogger.AddPaymentFailedException: Card declined / java.lang.Throwable: code 51",
        poll(() -> crashlyticsError(context, 0), e -> true));
    assertEquals("java.lang.Exception: Odd state / java.lang.Throwable: step 3",
        poll(() -> crashlyticsError(context, 1), e -> true));
  }
}
