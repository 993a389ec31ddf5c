/*
 * Bridges a React Native app to the Leanplum and AppsFlyer SDKs: JavaScript calls the annotated
 * methods to track events, set user data and read feature values. Incoming JavaScript maps are
 * converted by the mutually recursive toHashMap and toArrayList into plain Java maps and lists
 * before being handed to Leanplum. getVariables does not query Leanplum itself; it copies static
 * fields already held on MainApplication into a map and resolves the caller's promise with it.
 * setUserAttributes resolves its promise only once Leanplum reports a content update, so
 * JavaScript can await fresh variables after changing attributes.
 */
package com.dorlanex.leanplum;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.dorlanex.MainApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.leanplum.Leanplum;
import com.leanplum.callbacks.VariablesChangedCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Registered with React Native as a native module; every public method marked with the annotation
 * is callable from JavaScript, and the rest are internal helpers.
 */
public class LeanplumTracking extends ReactContextBaseJavaModule {
  public LeanplumTracking(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * Resolves with true from the content-update callback; no code path here rejects the promise, so
   * JavaScript waits until that callback runs.
   */
  @ReactMethod
  public void setUserAttributes(ReadableMap data, final Promise promise) {
    // Converting first means an unsupported value type throws before any attribute reaches
    // Leanplum, leaving the promise unresolved.
    Leanplum.setUserAttributes(toHashMap(data));
    // Forcing a content update after the attribute change lets variables that depend on the new
    // attributes be fetched before the promise resolves.
    Leanplum.forceContentUpdate(new VariablesChangedCallback() {
      @Override
      public void variablesChanged() {
        promise.resolve(true);
      }
    });
  }

  /**
   * Sends a bare event name with no parameters.
   */
  @ReactMethod
  public void track(String type) {
    Leanplum.track(type);
  }

  /**
   * Identifies the user in both SDKs with the same id, and logs a registration event to AppsFlyer
   * only when a source is supplied.
   */
  @ReactMethod
  public void setUserInfo(String userid, ReadableMap dataMap, String source) {
    // This overload sets the user id together with the attributes, so both reach Leanplum in one
    // call.
    Leanplum.setUserAttributes(userid, toHashMap(dataMap));
    // Using the same id as Leanplum lets events from both SDKs be matched to one user.
    AppsFlyerLib.getInstance().setCustomerUserId(userid);

    // Only an empty string skips the event; because the literal is on the left, a null source does
    // not throw and instead logs the event with a null registration method.
    if(!"".equals(source)){
      Map<String, Object> eventValue = new HashMap<String, Object>();
      eventValue.put("af_registration_method", source);

      // The application context comes from the static accessor on MainApplication rather than from
      // this module's React context.
      Context appContext = MainApplication.getContext();
      AppsFlyerLib.getInstance().logEvent(appContext, "af_complete_registration", eventValue);
    }
  }

  /**
   * Builds the result in three stages: hard-coded defaults, then values copied from
   * MainApplication when an activity is attached, then one put per key into the map. In the normal
   * path the map holds the same 34 keys whatever the source, so JavaScript can read any key
   * without a presence check.
   */
  @ReactMethod
  public void getVariables(Promise promise){
    WritableMap variables = Arguments.createMap();

      // Defaults used when no activity is attached. Most flags default to false and most strings
      // to empty, but onboardingExperienceShowSkip defaults to true, brokenAppVersion to "0", and
      // the two carousel keys to "image" and "image_variant_1".
      Boolean showCheckoutGameFortuneCookie = false;
      Boolean isLaundryPromoEnabled = false;
      Boolean isReviewPromptEnabled = false;
      Boolean shouldShowNewCheckout = false;
      Boolean promo1Active = false;
      Boolean promo2Active = false;
      Boolean promo3Active= false;
      Boolean promo4Active = false;
      Boolean promo5Active = false;
      Boolean promo6Active = false;
      Boolean promo7Active = false;
      Boolean promo8Active = false;
      Boolean promo9Active = false;
      Boolean promo10Active = false;
      Boolean promoDummyPageActive = false;
      Boolean isSplitPayAndroidReleased = false;
      String brokenAppVersion = "0";
      Boolean showMastercardMonday = false;
      Boolean showDeactivatedMerchantGiftCTA = false;
      Boolean onboardingExperienceShowSkip = true;
      Boolean showPickupMap = false;
      String onboardingExperience = "";
      String showServiceFeeModal = "";
      String serviceFeeModalDescription = "";
      String showTipModal = "";
      String tipModalDescription = "";
      String merchantCellImageType = "";
      String merchantCellImageTypeOverride = "";
      String merchantCellImageZips = "";
      Boolean merchantCellImages = false;
      Boolean showAlcoholCourier = false;
      Boolean shouldShowDealsAndFreeDelivery = false;
      String foodCarouselImageKey = "image";
      String groceriesCarouselImageKey = "image_variant_1";

      try {
          // React Native returns null here when no activity is currently attached, for example
          // before the first screen is created.
          Activity activity = getCurrentActivity();

          // Without an attached activity and application, the defaults above are reported instead
          // of the MainApplication values.
          if(activity != null && activity.getApplication() != null) {
              // These are static fields, so the values are whatever MainApplication last stored;
              // this module only reads them.
              isLaundryPromoEnabled = MainApplication.isLaundryPromoEnabled;
              isReviewPromptEnabled = MainApplication.isReviewPromptEnabled;
              showCheckoutGameFortuneCookie = MainApplication.showCheckoutGameFortuneCookie;
              shouldShowNewCheckout = MainApplication.shouldShowNewCheckout;
              promo1Active = MainApplication.promo1Active;
              promo2Active = MainApplication.promo2Active;
              promo3Active = MainApplication.promo3Active;
              promo4Active = MainApplication.promo4Active;
              promo5Active = MainApplication.promo5Active;
              promo6Active = MainApplication.promo6Active;
              promo7Active = MainApplication.promo7Active;
              promo8Active = MainApplication.promo8Active;
              promo9Active = MainApplication.promo9Active;
              promo10Active = MainApplication.promo10Active;
              promoDummyPageActive = MainApplication.promoDummyPageActive;
              isSplitPayAndroidReleased = MainApplication.isSplitPayAndroidReleased;
              brokenAppVersion = MainApplication.brokenAppVersion;
              showMastercardMonday = MainApplication.showMastercardMonday;
              showDeactivatedMerchantGiftCTA = MainApplication.showDeactivatedMerchantGiftCTA;
              onboardingExperience = MainApplication.onboardingExperience;
              onboardingExperienceShowSkip = MainApplication.onboardingExperienceShowSkip;
              showPickupMap = MainApplication.showPickupMap;
              showServiceFeeModal = MainApplication.showServiceFeeModal;
              serviceFeeModalDescription = MainApplication.serviceFeeModalDescription;
              showTipModal = MainApplication.showTipModal;
              tipModalDescription = MainApplication.tipModalDescription;
              merchantCellImageType = MainApplication.merchantCellImageType;
              merchantCellImageTypeOverride = MainApplication.merchantCellImageTypeOverride;
              merchantCellImageZips = MainApplication.merchantCellImageZips;
              merchantCellImages = MainApplication.merchantCellImages;
              showAlcoholCourier = MainApplication.showAlcoholCourier;
              shouldShowDealsAndFreeDelivery = MainApplication.shouldShowDealsAndFreeDelivery;
              groceriesCarouselImageKey = MainApplication.groceriesCarouselImageKey;
              foodCarouselImageKey = MainApplication.foodCarouselImageKey;
          }

          // The locals are boxed Booleans, and putBoolean unboxes them, so a null stored on
          // MainApplication throws here and sends control to the catch block.
          variables.putBoolean("showCheckoutGameFortuneCookie", showCheckoutGameFortuneCookie);
          variables.putBoolean("isLaundryPromoEnabled", isLaundryPromoEnabled);
          variables.putBoolean("isReviewPromptEnabled", isReviewPromptEnabled);
          variables.putBoolean("shouldShowNewCheckout", shouldShowNewCheckout);
          variables.putBoolean("promo1Active", promo1Active);
          variables.putBoolean("promo2Active", promo2Active);
          variables.putBoolean("promo3Active", promo3Active);
          variables.putBoolean("promo4Active", promo4Active);
          variables.putBoolean("promo5Active", promo5Active);
          variables.putBoolean("promo6Active", promo6Active);
          variables.putBoolean("promo7Active", promo7Active);
          variables.putBoolean("promo8Active", promo8Active);
          variables.putBoolean("promo9Active", promo9Active);
          variables.putBoolean("promo10Active", promo10Active);
          variables.putBoolean("promoDummyPageActive", promoDummyPageActive);
          variables.putBoolean("isSplitPayAndroidReleased", isSplitPayAndroidReleased);
          variables.putString("brokenAppVersion", brokenAppVersion);
          variables.putBoolean("showMastercardMonday", showMastercardMonday);
          variables.putBoolean("showDeactivatedMerchantGiftCTA", showDeactivatedMerchantGiftCTA);
          variables.putString("onboardingExperience", onboardingExperience);
          variables.putBoolean("onboardingExperienceShowSkip", onboardingExperienceShowSkip);
          variables.putBoolean("showPickupMap", showPickupMap);
          variables.putString("showServiceFeeModal", showServiceFeeModal);
          variables.putString("serviceFeeModalDescription", serviceFeeModalDescription);
          variables.putString("showTipModal", showTipModal);
          variables.putString("tipModalDescription", tipModalDescription);
          variables.putString("merchantCellImageType", merchantCellImageType);
          variables.putString("merchantCellImageTypeOverride", merchantCellImageTypeOverride);
          variables.putString("merchantCellImageZips", merchantCellImageZips);
          variables.putBoolean("merchantCellImages", merchantCellImages);
          variables.putBoolean("showAlcoholCourier", showAlcoholCourier);
          variables.putBoolean("shouldShowDealsAndFreeDelivery", shouldShowDealsAndFreeDelivery);
          variables.putString("groceriesCarouselImageKey", groceriesCarouselImageKey);
          variables.putString("foodCarouselImageKey", foodCarouselImageKey);
      } catch(Exception exception) {
          // Report whatever was read before the failure, keeping defaults for the rest
          variables.putBoolean("isLaundryPromoEnabled", isLaundryPromoEnabled);
          // Writes the same 34 keys again, so any value copied before the exception is kept and
          // the rest stay at their defaults; for example, if the failure happens during the puts,
          // every earlier copy from MainApplication is still reported.
          variables.putBoolean("isReviewPromptEnabled", isReviewPromptEnabled);
          variables.putBoolean("showCheckoutGameFortuneCookie", showCheckoutGameFortuneCookie);
          variables.putBoolean("shouldShowNewCheckout", shouldShowNewCheckout);
          variables.putBoolean("promo1Active", promo1Active);
          variables.putBoolean("promo2Active", promo2Active);
          variables.putBoolean("promo3Active", promo3Active);
          variables.putBoolean("promo4Active", promo4Active);
          variables.putBoolean("promo5Active", promo5Active);
          variables.putBoolean("promo6Active", promo6Active);
          variables.putBoolean("promo7Active", promo7Active);
          variables.putBoolean("promo8Active", promo8Active);
          variables.putBoolean("promo9Active", promo9Active);
          variables.putBoolean("promo10Active", promo10Active);
          variables.putBoolean("promoDummyPageActive", promoDummyPageActive);
          variables.putBoolean("isSplitPayAndroidReleased", isSplitPayAndroidReleased);
          variables.putString("brokenAppVersion", brokenAppVersion);
          variables.putBoolean("showMastercardMonday", showMastercardMonday);
          variables.putBoolean("showDeactivatedMerchantGiftCTA", showDeactivatedMerchantGiftCTA);
          variables.putString("onboardingExperience", onboardingExperience);
          variables.putBoolean("onboardingExperienceShowSkip", onboardingExperienceShowSkip);
          variables.putBoolean("showPickupMap", showPickupMap);
          variables.putString("showServiceFeeModal", showServiceFeeModal);
          variables.putString("serviceFeeModalDescription", serviceFeeModalDescription);
          variables.putString("showTipModal", showTipModal);
          variables.putString("tipModalDescription", tipModalDescription);
          variables.putString("merchantCellImageType", merchantCellImageType);
          variables.putString("merchantCellImageTypeOverride", merchantCellImageTypeOverride);
          variables.putString("merchantCellImageZips", merchantCellImageZips);
          variables.putBoolean("merchantCellImages", merchantCellImages);
          variables.putBoolean("showAlcoholCourier", showAlcoholCourier);
          variables.putBoolean("shouldShowDealsAndFreeDelivery", shouldShowDealsAndFreeDelivery);
          variables.putString("groceriesCarouselImageKey", groceriesCarouselImageKey);
          variables.putString("foodCarouselImageKey", foodCarouselImageKey);
      }

      // Sits outside the try, so the promise resolves with the map whether or not an exception was
      // caught; it is never rejected.
      promise.resolve(variables);
  }

  /**
   * Walks the keys of a JavaScript map and copies each value by its bridge type, recursing into
   * nested maps and arrays, so the result holds only standard Java types.
   */
  public HashMap<String, Object> toHashMap(ReadableMap data) {
    ReadableMapKeySetIterator iterator = data.keySetIterator();
    HashMap<String, Object> hashMap = new HashMap<>();
    while (iterator.hasNextKey()) {
      String key = iterator.nextKey();
      switch (data.getType(key)) {
        case Null:
          // A null value keeps its key with a null entry rather than dropping the key.
          hashMap.put(key, null);
          break;
        case Boolean:
          hashMap.put(key, data.getBoolean(key));
          break;
        case Number:
          // JavaScript numbers carry no integer type, so every number becomes a Double; for
          // example {age: 30} becomes age mapped to 30.0.
          hashMap.put(key, data.getDouble(key));
          break;
        case String:
          hashMap.put(key, data.getString(key));
          break;
        case Map:
          // Nested maps and arrays recurse here and in toArrayList, so arbitrarily deep structures
          // are converted in full.
          hashMap.put(key, toHashMap(data.getMap(key)));
          break;
        case Array:
          hashMap.put(key, toArrayList(data.getArray(key)));
          break;
        default:
          // Any type not listed above throws, which aborts the whole conversion rather than
          // skipping the key.
          throw new IllegalArgumentException("Could not convert object with key: " + key + ".");
      }
    }
    return hashMap;
  }

  /**
   * Index-based counterpart of toHashMap with the same type mapping; element order is preserved
   * and nulls are kept as null entries.
   */
  public ArrayList<Object> toArrayList(ReadableArray data) {
    ArrayList<Object> list = new ArrayList<>();
    for (int i = 0; i < data.size(); i++) {
      switch (data.getType(i)) {
        case Null:
          list.add(null);
          break;
        case Boolean:
          list.add(data.getBoolean(i));
          break;
        case Number:
          // As in maps, integers arrive as Doubles, so [1, 2] becomes [1.0, 2.0].
          list.add(data.getDouble(i));
          break;
        case String:
          list.add(data.getString(i));
          break;
        case Map:
          list.add(toHashMap(data.getMap(i)));
          break;
        case Array:
          list.add(toArrayList(data.getArray(i)));
          break;
        default:
          // An unsupported element type throws and aborts the conversion of the enclosing map as
          // well.
          throw new IllegalArgumentException("Could not convert object at index: " + i + ".");
      }
    }
    return list;
  }

  /**
   * JavaScript reaches this module through NativeModules under the returned name, so changing it
   * breaks every JavaScript caller.
   */
  @Override
  public String getName() {
    return "LeanplumTracking";
  }
}
