package com.dorlanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorlanex.ReactBridge.RecordingPromise;
import com.dorlanex.recaptcha.ReCaptcha;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class ReCaptchaTest {

  /**
   * The promise must still be open on return from verifyWithRecaptcha; its answer arrives only
   * once the main looper runs.
   */
  private static RecordingPromise verify(String siteKey) throws Exception {
    ReCaptcha reCaptcha = new ReactBridge().module("ReCaptcha");
    RecordingPromise promise = new RecordingPromise();
    reCaptcha.verifyWithRecaptcha(siteKey, promise);
    assertFalse(promise.settled);
    shadowOf(Looper.getMainLooper()).idle();
    return promise;
  }

  @Test
  public void siteKeyGivesAToken() throws Exception {
    String token = ((ReadableMap) verify("6LeSiteKey-dorlanex").value).getString("token");
    assertFalse(token.isEmpty());
  }

  @Test
  public void emptySiteKeyRejects() throws Exception {
    // An empty site key is rejected with the code "CAPTCHA ERROR" and a message.
    RecordingPromise promise = verify("");
    assertEquals("CAPTCHA ERROR", promise.code);
    assertNotNull(promise.message);
  }
}
