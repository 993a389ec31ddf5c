package com.dorlanex;

import com.dorlanex.adzerk.Adzerk;
import com.dorlanex.analytics.Analytics;
import com.dorlanex.clsLogger.CLSLogger;
import com.dorlanex.dranebex.DranebexClient;
import com.dorlanex.forter.Forter;
import com.dorlanex.leanplum.LeanplumTracking;
import com.dorlanex.recaptcha.ReCaptcha;
import com.dorlanex.share.ShareSocial;
import com.dorlanex.smartlock.SmartLock;
import com.dorlanex.toast.CustomToastModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Creates the app's native modules for the React Native bridge. */
public class DorlanexPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // React Native registers each module under the name it reports, not by its place in this list.
    // A fresh set of modules is built for each bridge context.
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new CustomToastModule(reactContext));
    modules.add(new Forter(reactContext));
    modules.add(new ShareSocial(reactContext));
    modules.add(new SmartLock(reactContext));
    modules.add(new ReCaptcha(reactContext));
    modules.add(new Adzerk(reactContext));
    modules.add(new Analytics(reactContext));
    modules.add(new LeanplumTracking(reactContext));
    modules.add(new CLSLogger(reactContext));
    modules.add(new DranebexClient(reactContext));
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // The app adds no native views of its own, only the modules above.
    return Collections.emptyList();
  }
}
