/*
 * Shows custom-styled toasts from JavaScript. show, showError and showWarning each switch to the
 * UI thread, inflate their own layout, put the message into that layout's text view and display
 * the toast near the bottom of the screen. The duration argument is passed straight to Toast, and
 * getConstants exports LENGTH_SHORT and LENGTH_LONG as SHORT and LONG so callers can pass values
 * Toast accepts. Only show falls back to a plain system toast when building the custom one throws.
 */
package com.dorlanex.toast;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlanex.R;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.common.MapBuilder;

import java.util.Map;

public class CustomToastModule extends ReactContextBaseJavaModule {

  @Override
  public String getName() {
    return "CustomToast";
  }

  private static final String DURATION_SHORT_KEY = "SHORT";
  private static final String DURATION_LONG_KEY = "LONG";

  public CustomToastModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void show(final String message, final int duration) {
    // React methods are not called on the UI thread, but the toast's view must be inflated and
    // shown there.
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          LayoutInflater inflater = LayoutInflater.from(getReactApplicationContext());
          // No parent is given because the toast supplies its own window for the view.
          View layout = inflater.inflate(R.layout.toast_layout, null);

          Toast toast = new Toast(getReactApplicationContext());
          toast.setView(layout);

          TextView tv = layout.findViewById(R.id.textViewWarning);
          tv.setText(message);

          toast.setDuration(duration);
          // The toast sits at the bottom with a vertical offset of 300 pixels, the same position
          // all three methods use.
          toast.setGravity(Gravity.BOTTOM, 0, 300);
          toast.show();
        } catch (Exception e) {
          // just in case of probs, show regular one
          e.printStackTrace();
          // The fallback is a plain system toast with the same message and duration, without the
          // custom layout.
          Toast.makeText(getReactApplicationContext(), message, duration).show();
        }

      }
    });

  }

  @ReactMethod
  public void showError(final String message, final int duration) {
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Unlike show, there is no fallback here, so an exception while inflating or filling the
        // view is not caught in this method.
        LayoutInflater inflater = LayoutInflater.from(getReactApplicationContext());
        View layout = inflater.inflate(R.layout.error_toast_layout, null);

        Toast toast = new Toast(getReactApplicationContext());
        
        toast.setView(layout);

        TextView tv = layout.findViewById(R.id.textViewError);
        tv.setText(message);

        toast.setDuration(duration);
        toast.setGravity(Gravity.BOTTOM, 0, 300);
        toast.show();
      }
    });

  }

  @ReactMethod
  public void showWarning(final String message, final int duration) {
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        LayoutInflater inflater = LayoutInflater.from(getReactApplicationContext());
        View layout = inflater.inflate(R.layout.warning_toast_layout, null);

        Toast toast = new Toast(getReactApplicationContext());
        toast.setView(layout);

        // This reads the same textViewWarning id that show uses, but from the warning layout.
        TextView tv = layout.findViewById(R.id.textViewWarning);
        tv.setText(message);

        toast.setDuration(duration);
        toast.setGravity(Gravity.BOTTOM, 0, 300);
        toast.show();
      }
    });

  }

  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = MapBuilder.newHashMap();
    // JavaScript reads these when the module loads, so CustomToast.SHORT carries exactly
    // Toast.LENGTH_SHORT and can be passed back as the duration.
    constants.put(DURATION_SHORT_KEY, Toast.LENGTH_SHORT);
    constants.put(DURATION_LONG_KEY, Toast.LENGTH_LONG);
    return constants;
  }
}
