package com.dorlanex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlanex.analytics.Analytics;
import com.dorlanex.clsLogger.CLSLogger;
import com.dorlanex.dranebex.DranebexClient;
import com.dorlanex.leanplum.LeanplumTracking;
import com.dorlanex.toast.CustomToastModule;
import com.dranebex.core.DranebexCore;
import com.dranebex.core.models.KusResult;
import com.dranebex.core.models.chat.KusChatSettings;
import com.dranebex.stub.DranebexChatService;
import com.dranebex.ui.Dranebex;
import com.dranebex.ui.KusChatActivity;
import com.facebook.react.bridge.JavaOnlyArray;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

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
    // SdkRecords.leanplum() starts the server. Its host is printed so the traffic can be followed
    // while the app runs.
    System.out.println("Leanplum replacement server on " + SdkRecords.leanplum().host());
  }

  @Test
  public void start() throws Exception {
    ReactBridge bridge = new ReactBridge();
    CustomToastModule toast = bridge.module("CustomToast");
    // The start.message system property overrides the toast text.
    toast.show(System.getProperty("start.message", "Hello from Dorlanex"), Toast.LENGTH_LONG);
    // The toast is shown by a main-looper task, so the looper is idled before the toast is read.
    shadowOf(Looper.getMainLooper()).idle();
    TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.textViewWarning);
    System.out.println("CustomToast shows: " + text.getText());

    // The Dranebex SDK talks to the chat service stand-in and its PubNub replacement on free loopback ports.
    DranebexChatService chatService = new DranebexChatService().start();
    Dranebex.init(RuntimeEnvironment.getApplication(), "dorlanex-dev-key", chatService.getBaseUrl(),
        chatService.getPubnub().getOrigin());
    // Calls the suspend fetchChatSettings from Java by passing the continuation that runBlocking
    // supplies.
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
    // AppsFlyer logs from other threads, so this waits until at least two events have arrived.
    System.out.println("AppsFlyer events: " + SdkRecords.poll(SdkRecords::appsFlyerEvents, e -> e.size() >= 2));

    CLSLogger logger = bridge.module("CLSLogger");
    logger.log(JavaOnlyArray.of("app started", 1));
    // Crashlytics writes its log asynchronously. Polled until both entries, the string and the
    // number, are there.
    System.out.println("Crashlytics log: " + SdkRecords.poll(() -> SdkRecords.crashlyticsLog(bridge.context), l -> l.size() >= 2));

    // JavaScript identifies the customer and opens the chat; the SDK starts its activity on the
    // chat history, which lists the customer's conversations.
    DranebexClient dranebex = bridge.module("DranebexClient");
    dranebex.identify("demo-customer-jwt");
    // Idled so identify's main-looper work finishes before the chat is opened.
    shadowOf(Looper.getMainLooper()).idle();
    dranebex.openChat();
    // Under Robolectric, openChat only records the start, so the activity is built from the
    // recorded intent.
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    KusChatActivity chat = Robolectric.buildActivity(KusChatActivity.class, started).setup().get();
    RecyclerView list = chat.findViewById(com.dranebex.ui.R.id.rv_conversation);
    TextView title = chat.findViewById(com.dranebex.ui.R.id.title);
    // Up to 300 rounds of 20 ms looper time plus 10 ms real sleep, waiting for data from network
    // threads. Stops once the list has rows and the title has text.
    for (int i = 0; i < 300 && (list.getChildCount() == 0 || title.length() == 0); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      Thread.sleep(10);
    }
    System.out.println("Chat history shows: " + title.getText() + " - "
        + ((TextView) chat.findViewById(com.dranebex.ui.R.id.greeting)).getText());
    for (int i = 0; i < list.getChildCount(); i++) {
      TextView preview = list.getChildAt(i).findViewById(com.dranebex.ui.R.id.preview);
      System.out.println("  conversation: " + preview.getText());
    }
    // Frees the loopback ports for later runs.
    chatService.stop();
  }
}
