package com.dorlanex;

import android.app.Application;
import android.content.Context;

import com.dranebex.ui.Dranebex;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The React Native host application. Its static flags are the remote feature switches that
 * LeanplumTracking.getVariables hands to JavaScript.
 */
public class MainApplication extends Application implements ReactApplication {

  private static Context context;

  public static Boolean isLaundryPromoEnabled = false;
  public static Boolean isReviewPromptEnabled = false;
  public static Boolean showCheckoutGameFortuneCookie = false;
  public static Boolean shouldShowNewCheckout = false;
  public static Boolean promo1Active = false;
  public static Boolean promo2Active = false;
  public static Boolean promo3Active = false;
  public static Boolean promo4Active = false;
  public static Boolean promo5Active = false;
  public static Boolean promo6Active = false;
  public static Boolean promo7Active = false;
  public static Boolean promo8Active = false;
  public static Boolean promo9Active = false;
  public static Boolean promo10Active = false;
  public static Boolean promoDummyPageActive = false;
  public static Boolean isSplitPayAndroidReleased = false;
  public static String brokenAppVersion = "0";
  public static Boolean showMastercardMonday = false;
  public static Boolean showDeactivatedMerchantGiftCTA = false;
  public static String onboardingExperience = "";
  public static Boolean onboardingExperienceShowSkip = true;
  public static Boolean showPickupMap = false;
  public static String showServiceFeeModal = "";
  public static String serviceFeeModalDescription = "";
  public static String showTipModal = "";
  public static String tipModalDescription = "";
  public static String merchantCellImageType = "";
  public static String merchantCellImageTypeOverride = "";
  public static String merchantCellImageZips = "";
  public static Boolean merchantCellImages = false;
  public static Boolean showAlcoholCourier = false;
  public static Boolean shouldShowDealsAndFreeDelivery = false;
  public static String groceriesCarouselImageKey = "image_variant_1";
  public static String foodCarouselImageKey = "image";

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.<ReactPackage>asList(new MainReactPackage(), new DorlanexPackage());
    }

    @Override
    protected String getJSMainModuleName() {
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
    // The Dranebex chat SDK: its API key and the chat service's URL are settings
    Dranebex.init(this, getString(R.string.dranebex_api_key), getString(R.string.dranebex_chat_url));
  }

  public static Context getContext() {
    return context;
  }
}
