package com.dorlanex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlanex.toast.CustomToastModule;
import com.dranebex.core.DranebexCore;
import com.dranebex.core.models.KusResult;
import com.dranebex.core.models.chat.KusChatSettings;
import com.dranebex.stub.DranebexChatService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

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

    // The Dranebex SDK talks to the chat service stand-in on a free loopback port.
    DranebexChatService chatService = new DranebexChatService().start();
    DranebexCore.init(chatService.getBaseUrl(), "dorlanex-dev-key");
    KusResult<KusChatSettings> settings = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
        (scope, continuation) -> DranebexCore.getInstance().kusChatProvider().fetchChatSettings(continuation));
    System.out.println("Dranebex chat service at " + chatService.getBaseUrl() + " serves team "
        + settings.getDataOrNull().getTeamName());
  }
}
