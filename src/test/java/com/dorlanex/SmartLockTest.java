package com.dorlanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dorlanex.ReactBridge.RecordingPromise;
import com.dorlanex.smartlock.SmartLock;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.auth.api.credentials.Credential;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class SmartLockTest {
  /**
   * These must equal the request codes SmartLock uses, since onActivityResult picks the outcome by
   * them.
   */
  private static final int RC_READ = 103;
  private static final int RC_SAVE = 101;

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void savedCredentialsAreReadBack() throws Exception {
    SmartLock smartLock = new ReactBridge().module("SmartLock");
    // Runs the main looper so the credentials client connects before any read or save.
    idle();
    RecordingPromise none = new RecordingPromise();
    smartLock.getCredentials(none);
    idle();
    // With nothing saved yet, the read is rejected with this message.
    assertEquals("No saved credentials", none.message);

    RecordingPromise saved = new RecordingPromise();
    smartLock.saveCredentials("ana@example.com", "s3cret", saved);
    idle();
    assertEquals(true, saved.value);

    RecordingPromise read = new RecordingPromise();
    smartLock.getCredentials(read);
    idle();
    ReadableMap credential = (ReadableMap) read.value;
    assertEquals("ana@example.com", credential.getString("username"));
    assertEquals("s3cret", credential.getString("password"));
    assertEquals("first-time", credential.getString("scenario"));
    // The name key is present but null, not left out.
    assertTrue(credential.hasKey("name") && credential.isNull("name"));
  }

  @Test
  public void saveBeforeTheClientConnectsRejects() throws Exception {
    SmartLock smartLock = new ReactBridge().module("SmartLock");
    RecordingPromise saved = new RecordingPromise();
    smartLock.saveCredentials("ana@example.com", "s3cret", saved);
    // Without idling the client hasn't connected yet, so the save is rejected at once with code
    // "-4".
    assertEquals("-4", saved.code);
  }

  @Test
  public void activityResultsSettleThePendingPromise() throws Exception {
    ReactBridge bridge = new ReactBridge();
    SmartLock smartLock = bridge.module("SmartLock");
    idle();
    RecordingPromise read = pendingRead(smartLock);
    Intent data = new Intent().putExtra(Credential.EXTRA_KEY,
        new Credential.Builder("bo@example.com").setPassword("pw").build());
    smartLock.onActivityResult(bridge.activity, RC_READ, Activity.RESULT_OK, data);
    assertEquals("pw", ((ReadableMap) read.value).getString("password"));

    RecordingPromise notRead = pendingRead(smartLock);
    smartLock.onActivityResult(bridge.activity, RC_READ, Activity.RESULT_CANCELED, null);
    assertEquals("-3", notRead.code);

    // A save result settles whatever promise is pending; a read is used here only to leave one
    // open.
    RecordingPromise saved = pendingRead(smartLock);
    smartLock.onActivityResult(bridge.activity, RC_SAVE, Activity.RESULT_OK, null);
    assertEquals(true, saved.value);

    RecordingPromise cancelled = pendingRead(smartLock);
    smartLock.onActivityResult(bridge.activity, RC_SAVE, Activity.RESULT_CANCELED, null);
    assertEquals("Cancelled by the user", cancelled.message);
  }

  /** A read whose answer has not come back yet, so its promise waits for the activity result. */
  private static RecordingPromise pendingRead(SmartLock smartLock) {
    RecordingPromise promise = new RecordingPromise();
    smartLock.getCredentials(promise);
    assertFalse(promise.settled);
    return promise;
  }
}
