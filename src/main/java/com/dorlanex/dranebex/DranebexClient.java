/*
 * Exposes a React Native module whose JavaScript-callable methods forward to the shared Dranebex
 * instance to open chat, attach an email to the customer, log in with a token and log out.
 */
package com.dorlanex.dranebex;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.dranebex.core.models.KusPreferredView;
import com.dranebex.core.models.chat.KusCustomerDescribeAttributes;
import com.dranebex.core.models.chat.KusEmail;
import com.dranebex.ui.Dranebex;

import java.util.ArrayList;

import kotlin.Unit;

public class DranebexClient extends ReactContextBaseJavaModule {
  public DranebexClient(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void openChat() {
    Dranebex.Companion.getInstance().open(KusPreferredView.DEFAULT);
  }

  @ReactMethod
  public void setUserEmail(String email) {
    KusEmail customerEmail = new KusEmail(email);
    // The customer attributes take a list of emails, so the single address is wrapped in a
    // one-element list.
    ArrayList<KusEmail> emails = new ArrayList<>();
    emails.add(customerEmail);
    KusCustomerDescribeAttributes describeAttributes = new KusCustomerDescribeAttributes(
      emails,
      null,
      null,
      null
    );
    // The callback discards the result and returns Unit.INSTANCE, which a Kotlin callback
    // returning Unit requires when written in Java.
    Dranebex.Companion.getInstance().describeCustomer(describeAttributes, result -> Unit.INSTANCE);
  }

  @ReactMethod
  public void resetTracking() {
    Dranebex.Companion.getInstance().logOut();
  }

  @ReactMethod
  public void identify(String token) {
    // The login result is likewise discarded, so JavaScript gets no success or failure signal.
    Dranebex.Companion.getInstance().logIn(token, result -> Unit.INSTANCE);
  }

  @Override
  public String getName() {
    // JavaScript finds this module under this name, so renaming it breaks existing callers.
    return "DranebexClient";
  }
}
