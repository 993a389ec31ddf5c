/*
 * Exposes Firebase Crashlytics to JavaScript as a React Native native module. log turns each
 * element of a bridged array into a string and sends it as its own Crashlytics log line, using
 * toHashMap and toArrayList to flatten nested maps and arrays recursively. setUserInfo and
 * setUserAttribute attach a user id and custom keys to later reports. logError wraps a message and
 * detail in one of this package's exception types, chosen by a name string, and records it as a
 * non-fatal exception. Failures inside log and logError are caught and written to the Android
 * debug log instead of reaching the caller.
 */
package com.dorlanex.clsLogger;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;

public class CLSLogger extends ReactContextBaseJavaModule {
    public CLSLogger(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        // JavaScript looks this module up by this exact string, so renaming it breaks every JS
        // caller.
        return "CLSLogger";
    }

    @ReactMethod
    public void log(final ReadableArray params) {
        try {
            // Each element becomes a separate log line, so ["a", true] produces two entries, "a"
            // and "true".
            for (int i = 0; i < params.size(); i++) {
                String logMsg = null;
                switch (params.getType(i)) {
                    // A Null element leaves logMsg null, and it is still passed to the log call
                    // below.
                    case Null:
                        break;
                    case Boolean:
                        logMsg = String.valueOf(params.getBoolean(i));
                        break;
                    case Number:
                        // Bridged numbers are read as double, so 3 is logged as "3.0".
                        logMsg = String.valueOf(params.getDouble(i));
                        break;
                    case String:
                        logMsg = String.valueOf(params.getString(i));
                        break;
                    case Map:
                        // Nested maps are flattened first and then printed with HashMap.toString,
                        // for example {id=7.0}, so key order in the text is not fixed.
                        logMsg = String.valueOf(toHashMap(params.getMap(i)));
                        break;
                    case Array:
                        logMsg = String.valueOf(toArrayList(params.getArray(i)));
                        break;
                    default:
                        // This exception is caught by the outer catch, which stops the loop; lines
                        // already logged for earlier elements stay logged.
                        throw new IllegalArgumentException("Could not convert object at index: " + i + ".");
                }
                // The inner try means one element failing to log is reported and the loop moves on
                // to the next element.
                try {
                    FirebaseCrashlytics.getInstance().log(logMsg);
                } catch (Exception e) {
                    Log.d("DCOM LOG FAIL", "While trying to log " +  params.toString() + " got exception " + e.getMessage());
                }
        }
        } catch (Exception e) {
            // Reached on conversion failures from this method or the helpers; the remaining
            // elements are not logged.
            Log.d("DCOM LOG FAIL", "While trying to log the following: " + params.toString());
        }
    }
    @ReactMethod
    public void setUserInfo(final String email, final String name, final String token){
        // The token argument, not the email, becomes the Crashlytics user id; email and name go in
        // as custom keys on later reports.
        FirebaseCrashlytics.getInstance().setUserId(token);
        FirebaseCrashlytics.getInstance().setCustomKey("email", email);
        FirebaseCrashlytics.getInstance().setCustomKey("name", name);
    }

    @ReactMethod
    public void setUserAttribute(final String key, final String value){
        // Calling again with the same key replaces that key's earlier value.
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    @ReactMethod
    public void logError(final String errorMessage, final String errorInfo, final String errorName) {
        try {
            // Default for any name not matched below; errorInfo becomes the message of a plain
            // Throwable cause, so the report shows both texts.
            Exception errorObj = new Exception(errorMessage, new Throwable(errorInfo));
            // A string switch throws NullPointerException on a null errorName, which the catch
            // below handles, so nothing is recorded in that case.
            switch (errorName) {
                case "loginFailed":
                    errorObj = new LoginFailedException(errorMessage, new Throwable(errorInfo));
                    break;
                case "registerFailed":
                    errorObj = new RegisterFailedException(errorMessage, new Throwable(errorInfo));
                    break;
                case "searchFailed":
                    errorObj = new SearchFailedException(errorMessage, new Throwable(errorInfo));
                    break;
                case "addItemFailed":
                    errorObj = new AddItemFailedException(errorMessage, new Throwable(errorInfo));
                    break;
                case "reorderFailed":
                    errorObj = new ReorderFailedException(errorMessage, new Throwable(errorInfo));
                    break;
                case "addPaymentFailed":
                    errorObj = new AddPaymentFailedException(errorMessage, new Throwable(errorInfo));
                    break;
                case "addGiftCardFailed":
                    errorObj = new AddGiftCardFailedException(errorMessage, new Throwable(errorInfo));
                    break;
                case "addPromoFailed":
                    errorObj = new AddPromoFailedException(errorMessage, new Throwable(errorInfo));
                    break;
                case "joinGroupOrderFailed":
                    errorObj = new JoinGroupOrderFailedException(errorMessage, new Throwable(errorInfo));
                    break;
                case "submitGroupOrderFailed":
                    errorObj = new SubmitGroupOrderFailedException(errorMessage, new Throwable(errorInfo));
                    break;
                case "goToCheckoutFailed":
                    errorObj = new GoToCheckoutFailedException(errorMessage, new Throwable(errorInfo));
                    break;
                case "placeOrderFailed":
                    errorObj = new PlaceOrderFailedException(errorMessage, new Throwable(errorInfo));
                    break;
                case "payWithThirdPartyFailed":
                    errorObj = new PayWithThirdPartyFailedException(errorMessage, new Throwable(errorInfo));
                    break;
                case "modifyWalletPaymentFailed":
                    errorObj = new ModifyWalletPaymentFailedException(errorMessage, new Throwable(errorInfo));
                    break;
                case "applyCartPropertiesFailed":
                    errorObj = new ApplyCartPropertiesFailedException(errorMessage, new Throwable(errorInfo));
                    }
                // The class picked above becomes the exception type in the report, for example
                // "loginFailed" gives LoginFailedException with errorMessage as its message.
                FirebaseCrashlytics.getInstance().recordException(errorObj);

        } catch (Exception e) {
            // Only this debug log line is written when building or recording the exception throws.
            Log.d("DCOM LOG FAIL", "on recordException: " + errorMessage + " | " + errorInfo + " -  got exception " + e.getMessage());

        }
    }
    /**
     * Parse a ReadableMap to a HashMap.
     */
    public HashMap<String, Object> toHashMap(ReadableMap readableMap) {
        // Calls itself and toArrayList for nested values, so conversion depth is limited only by
        // the call stack.
        ReadableMapKeySetIterator it = readableMap.keySetIterator();
        HashMap<String, Object> result = new HashMap<>();
        while(it.hasNextKey()) {
            String key = it.nextKey();
            switch (readableMap.getType(key)) {
                case Null:
                    // Null values are kept, so the key still appears in the result mapped to null.
                    result.put(key, null);
                    break;
                case Boolean:
                    result.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    // Every number becomes a Double, so integers print with a fractional part,
                    // such as 2.0.
                    result.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    result.put(key, readableMap.getString(key));
                    break;
                case Map:
                    result.put(key, toHashMap(readableMap.getMap(key)));
                    break;
                case Array:
                    result.put(key, toArrayList(readableMap.getArray(key)));
                    break;
                default:
                    // Propagates to the caller; in log this ends processing of all remaining
                    // elements.
                    throw new IllegalArgumentException("Could not convert object with key: " + key + ".");
            }

        }
        return result;
    }

    /**
     * Parse a ReadableArray to an ArrayList.
     */
    public ArrayList<Object> toArrayList(ReadableArray readableArray) {
        // Keeps element order and null entries, so the list has the same size as the input array.
        ArrayList<Object> result = new ArrayList<>();
        for (int i = 0; i < readableArray.size(); i++) {
            switch (readableArray.getType(i)) {
                case Null:
                    result.add(null);
                    break;
                case Boolean:
                    result.add(readableArray.getBoolean(i));
                    break;
                case Number:
                    // Numbers become Double here as well, matching toHashMap.
                    result.add(readableArray.getDouble(i));
                    break;
                case String:
                    result.add(readableArray.getString(i));
                    break;
                case Map:
                    result.add(toHashMap(readableArray.getMap(i)));
                    break;
                case Array:
                    result.add(toArrayList(readableArray.getArray(i)));
                    break;
                default:
                    // Uses the same message text as log's own index error, so the two cannot be
                    // told apart by message alone.
                    throw new IllegalArgumentException("Could not convert object at index: " + i + ".");
            }
        }
        return result;
    }
}
