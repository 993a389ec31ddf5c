package com.dorlanex;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.dranebex.ui.Dranebex;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.google.firebase.FirebaseApp;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumActivityHelper;
import com.leanplum.annotations.Parser;
import com.leanplum.annotations.Variable;

import java.util.Arrays;
import java.util.List;

/**
 * The React Native host application. Its static flags are the remote feature switches that
 * LeanplumTracking.getVariables hands to JavaScript: they are Leanplum variables, so Leanplum sets
 * them to the values its server sends.
 */
public class MainApplication extends Application implements ReactApplication {

  /**
   * Set in onCreate, and null until the application has been created.
   */
  private static Context context;

  /**
   * These defaults hold until Leanplum sends values. They hold for good when startLeanplum returns
   * without starting Leanplum.
   */
  @Variable public static boolean isLaundryPromoEnabled = false;
  @Variable public static boolean isReviewPromptEnabled = false;
  @Variable public static boolean showCheckoutGameFortuneCookie = false;
  @Variable public static boolean shouldShowNewCheckout = false;
  @Variable public static boolean promo1Active = false;
  @Variable public static boolean promo2Active = false;
  @Variable public static boolean promo3Active = false;
  @Variable public static boolean promo4Active = false;
  @Variable public static boolean promo5Active = false;
  @Variable public static boolean promo6Active = false;
  @Variable public static boolean promo7Active = false;
  @Variable public static boolean promo8Active = false;
  @Variable public static boolean promo9Active = false;
  @Variable public static boolean promo10Active = false;
  @Variable public static boolean promoDummyPageActive = false;
  @Variable public static boolean isSplitPayAndroidReleased = false;
  @Variable public static String brokenAppVersion = "0";
  @Variable public static boolean showMastercardMonday = false;
  @Variable public static boolean showDeactivatedMerchantGiftCTA = false;
  @Variable public static String onboardingExperience = "";
  @Variable public static boolean onboardingExperienceShowSkip = true;
  @Variable public static boolean showPickupMap = false;
  @Variable public static String showServiceFeeModal = "";
  @Variable public static String serviceFeeModalDescription = "";
  @Variable public static String showTipModal = "";
  @Variable public static String tipModalDescription = "";
  @Variable public static String merchantCellImageType = "";
  @Variable public static String merchantCellImageTypeOverride = "";
  @Variable public static String merchantCellImageZips = "";
  @Variable public static boolean merchantCellImages = false;
  @Variable public static boolean showAlcoholCourier = false;
  @Variable public static boolean shouldShowDealsAndFreeDelivery = false;
  @Variable public static String groceriesCarouselImageKey = "image_variant_1";
  @Variable public static String foodCarouselImageKey = "image";

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // Off, so the JavaScript comes from the bundle packed with the app and never from a
      // development server.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // MainReactPackage brings React Native's own modules, and DorlanexPackage adds the app's.
      return Arrays.<ReactPackage>asList(new MainReactPackage(), new DorlanexPackage());
    }

    @Override
    protected String getJSMainModuleName() {
      // The JavaScript entry module of the bundle.
      return "index";
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    context = getApplicationContext();

    // Crashlytics: FirebaseApp from the google_app_id / google_api_key / project_id settings. A JVM
    // may create the application more than once (Robolectric does, once per test): the FirebaseApp
    // of an earlier one is deleted, so that Crashlytics works on this one.
    for (FirebaseApp app : FirebaseApp.getApps(this)) {
      app.delete();
    }
    FirebaseApp.initializeApp(this);
    // Crashlytics' crash handler records an uncaught exception as a crash and hands it on to Android's
    // default handler, which ends the process. A plain JVM (as under Robolectric) has no default
    // handler, so Crashlytics would call System.exit, and it goes on after such an exception, which
    // leaves Crashlytics' sessions broken. There uncaught exceptions are only logged.
    if (!"Dalvik".equals(System.getProperty("java.vm.name"))) {
      Thread.setDefaultUncaughtExceptionHandler(
          (thread, e) -> Log.e("MainApplication", "Uncaught exception in " + thread.getName(), e));
    }

    // AppsFlyer's debug flag and host are set before init and start. init gets no conversion
    // listener.
    AppsFlyerLib.getInstance().setDebugLog(getResources().getBoolean(R.bool.appsflyer_debug_log));
    AppsFlyerLib.getInstance().setHost("", getString(R.string.appsflyer_host));
    AppsFlyerLib.getInstance().init(getString(R.string.appsflyer_dev_key), null, this);
    AppsFlyerLib.getInstance().start(this);

    // The Dranebex chat SDK: its API key, the chat service's URL and PubNub's origin are settings
    Dranebex.init(this, getString(R.string.dranebex_api_key), getString(R.string.dranebex_chat_url),
        getString(R.string.dranebex_pubnub_origin));

    startLeanplum();
  }

  /**
   * Starts Leanplum against the API host ("host:port") of the leanplum_api_host setting, or of the
   * system property leanplum.api.host where it is set. With no host Leanplum is not started.
   */
  private void startLeanplum() {
    // The system property wins over the setting. An empty value from either leaves Leanplum off.
    String apiHost = System.getProperty("leanplum.api.host", getString(R.string.leanplum_api_host));
    if (apiHost.isEmpty()) {
      return;
    }
    // The third argument turns SSL on or off for that host.
    Leanplum.setApiConnectionSettings(apiHost, "api", getResources().getBoolean(R.bool.leanplum_api_ssl));
    // Registers this class's @Variable fields before start, so the values in Leanplum's start
    // answer reach them.
    Parser.parseVariablesForClasses(MainApplication.class);
    Leanplum.setAppIdForProductionMode(getString(R.string.leanplum_app_id), getString(R.string.leanplum_production_key));
    // Hooked up before start, so Leanplum follows activities from the first one.
    LeanplumActivityHelper.enableLifecycleCallbacks(this);
    Leanplum.start(this);
  }

  /**
   * Null until onCreate has run.
   */
  public static Context getContext() {
    return context;
  }
}
