package com.dorlanex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlanex.analytics.Analytics;
import com.dorlanex.clsLogger.CLSLogger;
import com.dorlanex.leanplum.LeanplumTracking;
import com.dorlanex.toast.CustomToastModule;
import com.dranebex.core.DranebexCore;
import com.dranebex.core.models.KusResult;
import com.dranebex.core.models.chat.KusChatSettings;
import com.dranebex.stub.DranebexChatService;
import com.facebook.react.bridge.JavaOnlyArray;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/**
 * The README's start command: starts the Leanplum replacement server and then the app under
 * Robolectric (MainApplication as the Android host), does React Native's part and calls the native
 * modules as JavaScript would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class AppStart {

  @BeforeClass
  public static void startLeanplumReplacement() throws Exception {
    System.out.println("Leanplum replacement server on " + SdkRecords.leanplum().host());
  }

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
    Analytics analytics = bridge.module("Analytics");
    analytics.init();
    analytics.pushEventAddToCart("grocery", "Cart", "add", "Oat milk", "p1", "3.5", "2", "search");
    LeanplumTracking leanplum = bridge.module("LeanplumTracking");
    leanplum.track("appStarted");
    System.out.println("Google Analytics hits: " + SdkRecords.gaHits());
    System.out.println("Forter calls: " + SdkRecords.logs("ForterSDK"));
    System.out.println("Leanplum replacement received: " + SdkRecords.leanplumEventsAfter(0));
    ReactBridge.RecordingPromise variables = new ReactBridge.RecordingPromise();
    leanplum.getVariables(variables);
    System.out.println("Leanplum variables to JavaScript: " + variables.value);
    System.out.println("AppsFlyer events: " + SdkRecords.poll(SdkRecords::appsFlyerEvents, e -> e.size() >= 2));

    CLSLogger logger = bridge.module("CLSLogger");
    logger.log(JavaOnlyArray.of("app started", 1));
    System.out.println("Crashlytics log: " + SdkRecords.poll(() -> SdkRecords.crashlyticsLog(bridge.context), l -> l.size() >= 2));
  }
}
