package com.dorlanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dorlanex.share.ShareSocial;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class ShareSocialTest {
  /**
   * Activities started by the module are recorded on the application's shadow and read back with
   * getNextStartedActivity.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Object> callbackArgs = new ArrayList<>();

  private ShareSocial share() throws Exception {
    return new ReactBridge().module("ShareSocial");
  }

  @Test
  public void shareOpensAChooserTitledByTheOptions() throws Exception {
    // The callback is only for failures, so a successful share leaves it uncalled.
    share().share(JavaOnlyMap.of("title", "Tell a friend", "share_subject", "Free delivery",
        "share_text", "Use code HELLO"), args -> callbackArgs.add(args[0]));

    Intent chooser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("Tell a friend", chooser.getStringExtra(Intent.EXTRA_TITLE));
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("Free delivery", send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Use code HELLO", send.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals(0, callbackArgs.size());
  }

  @Test
  public void nullValuesCountAsMissing() throws Exception {
    // A key with a null value counts as missing: the title falls back to "Share" and share_sms is
    // treated as unset.
    share().share(JavaOnlyMap.of("title", null, "share_sms", null, "share_text", "hi"),
        args -> callbackArgs.add(args[0]));

    Intent chooser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
  }

  @Test
  public void smsShareGoesToTheDefaultSmsAppWhenOneIsSet() throws Exception {
    share().share(JavaOnlyMap.of("share_sms", true, "share_text", "hi"), args -> callbackArgs.add(args[0]));
    // With no default SMS app set, SMS sharing gives a plain ACTION_SEND with no package.
    Intent plain = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, plain.getAction());
    assertNull(plain.getPackage());

    ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
    share().share(JavaOnlyMap.of("share_sms", true, "share_text", "hi"), args -> callbackArgs.add(args[0]));
    Intent sms = shadowOf(app).getNextStartedActivity();
    assertEquals("com.example.sms", sms.getPackage());
    assertEquals("hi", sms.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void aFailureInvokesTheCallbackWithTheErrorText() throws Exception {
    // With checkActivities on, starting an activity that nothing resolves throws, so the module's
    // failure path runs.
    shadowOf(app).checkActivities(true);
    share().share(JavaOnlyMap.of("share_sms", true, "share_text", "hi"), args -> callbackArgs.add(args[0]));
    // The error text arrives as the callback's first argument.
    assertEquals(List.of("Something went wrong. Please try again."), callbackArgs);
  }
}
