/*
 * Opens the Android share flow for plain text from JavaScript. share builds an ACTION_SEND intent
 * from the optional keys of the options map. It then either sends the intent straight to the
 * default SMS app when share_sms is present, or wraps it in a chooser titled by title, which
 * defaults to "Share". The callback is invoked only when starting the activity throws a
 * RuntimeException; a successful start never calls it.
 */
package com.dorlanex.share;

import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class ShareSocial extends ReactContextBaseJavaModule {

  private final ReactApplicationContext reactContext;

  public ShareSocial(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "ShareSocial";
  }

  @ReactMethod
  public void share(ReadableMap options, Callback callback) {
    Intent i = new Intent(android.content.Intent.ACTION_SEND);
    Boolean showOpenInBrowser = false;
    try {
      i.setType("text/plain");
      // The activity is started from the application context rather than an Activity, which
      // Android only allows with FLAG_ACTIVITY_NEW_TASK.
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      if (hasValidKey("share_subject", options)) {
        i.putExtra(Intent.EXTRA_SUBJECT, options.getString("share_subject"));
      }
      if (hasValidKey("share_text", options)) {
        i.putExtra(Intent.EXTRA_TEXT, options.getString("share_text"));
      }

      String dialogTitle = "Share";
      if (hasValidKey("title", options)) {
        dialogTitle = options.getString("title");
      }

      // Only the presence of share_sms matters, not its value, so share_sms: false still takes the
      // SMS path.
      if (hasValidKey("share_sms", options)) {
        // getDefaultSmsPackage exists only from KitKat on; on older systems, or when no default
        // app is set, the intent stays implicit and Android picks the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(reactContext);
          if (defaultSmsApp != null) {
            i.setPackage(defaultSmsApp);
          }
        }

        reactContext.startActivity(i);
      } else {
        Intent chooser = Intent.createChooser(i, dialogTitle);
        // The chooser is a new intent, so it needs its own NEW_TASK flag for the same reason as
        // the inner intent.
        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reactContext.startActivity(chooser);
      }
    } catch (final RuntimeException e) {
        callback.invoke("Something went wrong. Please try again.");
    }
  }

  /**
   * A key counts only when it is present and not null, so { title: null } keeps the default
   * "Share" title.
   */
  private boolean hasValidKey(String key, ReadableMap options) {
    return options.hasKey(key) && !options.isNull(key);
  }
}
