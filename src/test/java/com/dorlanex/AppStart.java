package com.dorlanex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlanex.toast.CustomToastModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: starts the app under Robolectric (MainApplication as the Android
 * host), does React Native's part and calls the native modules as JavaScript would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class AppStart {

  @Test
  public void start() throws Exception {
    ReactBridge bridge = new ReactBridge();
    CustomToastModule toast = bridge.module("CustomToast");
    toast.show(System.getProperty("start.message", "Hello from Dorlanex"), Toast.LENGTH_LONG);
    shadowOf(Looper.getMainLooper()).idle();
    TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.textViewWarning);
    System.out.println("CustomToast shows: " + text.getText());
  }
}
