package com.dorlanex;

import android.app.Activity;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does React Native's part on the JVM: a ReactApplicationContext on MainApplication, resumed with an
 * activity, and the native modules as MainApplication's ReactNativeHost packages create them.
 */
public final class ReactBridge {
  public final ReactApplicationContext context;
  public final Activity activity;
  private final Map<String, NativeModule> modules = new HashMap<>();

  @SuppressWarnings("unchecked")
  public ReactBridge() throws Exception {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    context = new ReactApplicationContext(app);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Resuming gives modules a current activity; modules that need one behave differently without
    // it.
    context.onHostResume(activity);
    // getPackages is not public, so it is reached by reflection on the app's own host, giving
    // exactly its package list.
    Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
    getPackages.setAccessible(true);
    for (ReactPackage p : (List<ReactPackage>) getPackages.invoke(app.getReactNativeHost())) {
      if (p instanceof TurboReactPackage) continue; // React Native's own modules load lazily
      // Modules are keyed by getName(); a later module with the same name replaces an earlier one.
      for (NativeModule m : p.createNativeModules(context)) modules.put(m.getName(), m);
    }
  }

  @SuppressWarnings("unchecked")
  public <T extends NativeModule> T module(String name) {
    // Null when no module has that name; the cast is unchecked, so a wrong T fails only at the
    // call site.
    return (T) modules.get(name);
  }

  /** A Promise that keeps what it is settled with. */
  public static final class RecordingPromise implements Promise {
    public Object value;
    public String code;
    public String message;
    public Throwable error;
    public boolean settled;

    private void fail(String code, String message, Throwable error) {
      this.code = code;
      this.message = message;
      this.error = error;
      settled = true;
    }

    @Override public void resolve(Object value) { this.value = value; settled = true; }
    @Override public void reject(String code, String message) { fail(code, message, null); }
    @Override public void reject(String code, Throwable t) { fail(code, null, t); }
    @Override public void reject(String code, String message, Throwable t) { fail(code, message, t); }
    @Override public void reject(Throwable t) { fail(null, null, t); }
    @Override public void reject(Throwable t, WritableMap userInfo) { fail(null, null, t); }
    @Override public void reject(String code, WritableMap userInfo) { fail(code, null, null); }
    @Override public void reject(String code, Throwable t, WritableMap userInfo) { fail(code, null, t); }
    @Override public void reject(String code, String message, WritableMap userInfo) { fail(code, message, null); }
    @Override public void reject(String code, String message, Throwable t, WritableMap userInfo) { fail(code, message, t); }
    @Override public void reject(String message) { fail(null, message, null); }
  }
}
