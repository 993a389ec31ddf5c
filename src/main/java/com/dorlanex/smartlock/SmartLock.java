/*
 * Exposes Google Smart Lock password credentials to JavaScript. The constructor registers for
 * activity results and connects a single Credentials API client. getCredentials and
 * saveCredentials store their promise in a shared field and call the API; when the API needs user
 * interaction they launch a resolution, whose outcome arrives in onActivityResult under RC_READ or
 * RC_SAVE. Outcomes handled there or in onCredentialRetrieved settle the stored field, so only the
 * latest request is answered on those paths. Direct failures inside the API callbacks settle the
 * promise passed to that call instead.
 */
package com.dorlanex.smartlock;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class SmartLock extends ReactContextBaseJavaModule implements ActivityEventListener {

    private CredentialRequest mCredentialRequest;

    /**
     * Created and connected once per module instance. saveCredentials checks isConnected before
     * using it, but getCredentials sends its request without that check.
     */
    private GoogleApiClient mCredentialsApiClient;
    private static final String IS_REQUESTING = "is_requesting";
    private static final String IS_RESOLVING = "is_resolving";

    private static final String SIGN_IN_TAG = "sign_in_fragment";
    private static final String SPLASH_TAG = "splash_fragment";
    /**
     * These request codes tag the resolution activities, letting onActivityResult tell a picked
     * credential apart from a save confirmation.
     */
    private static final int RC_READ = 103;
    private static final int RC_SAVE = 101;
    /**
     * Holds the promise of the latest getCredentials or saveCredentials call; each new call
     * overwrites it. It is set to null once settled through onActivityResult or
     * onCredentialRetrieved, which is why those paths null-check it before use.
     */
    private Promise promise;


    public static final int DELAY_MILLIS = 3000;
    public SmartLock(ReactApplicationContext reactContext) {
        super(reactContext);

        reactContext.addActivityEventListener(this);
        final Activity activity = getCurrentActivity();

        // Build a GoogleApiClient with the Credentials API and no options.
        mCredentialsApiClient =
                new GoogleApiClient.Builder(reactContext)
                        .addApi(Auth.CREDENTIALS_API)
                        .build();

        // Connecting is asynchronous, so a saveCredentials call made before it completes is
        // rejected with "-4".
        mCredentialsApiClient.connect();
    }

    @Override
    public String getName() {
        return "SmartLock";
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Any request code other than RC_READ or RC_SAVE is only logged and leaves the promise
        // untouched.
        if (requestCode == RC_READ) {
            if (resultCode == Activity.RESULT_OK) {
                // On a successful pick, the chosen credential comes from the result intent's
                // extras and is handled exactly like one read silently.
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                onCredentialRetrieved(credential);
            } else {
                if (promise != null) {
                    // Dismissing the credential picker rejects with "-3", the same code used for a
                    // cancelled save.
                    promise.reject("-3", "Credential Read: NOT OK");
                    promise = null;
                }
            }
        } else if (requestCode == RC_SAVE) {
            if (resultCode == Activity.RESULT_OK) {
                if (promise != null) {
                    promise.resolve(true);
                    promise = null;
                }
            } else {
                if (promise != null) {
                    promise.reject("-3", "Cancelled by the user");
                    promise = null;
                }
            }
        } else {
            Log.d("onActivityResult", "WUT");
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * Only credentials with no account type, meaning password credentials, resolve the promise.
     * Any other type rejects it.
     */
    private void onCredentialRetrieved(Credential credential) {
        String accountType = credential.getAccountType();
        if (accountType == null) {
            // Sign the user in with information from the Credential.
            WritableMap map = Arguments.createMap();
            // The scenario is always "first-time", whether the credential was read silently or
            // picked by the user.
            map.putString("scenario", "first-time");
            map.putString("username", credential.getId());
            map.putString("password", credential.getPassword());
            map.putString("name", credential.getName());

            if (promise != null) {
                promise.resolve(map);
                promise = null;
            }
        } else if (promise != null) {
            promise.reject("-2", "Unsupported account type " + accountType);
            promise = null;
        }
    }

    @ReactMethod
    public void getCredentials(final Promise promise) {
        this.promise = promise;
        final Activity activity = getCurrentActivity();

        // The request accepts password credentials and Google account credentials. A credential
        // that carries an account type is rejected with "-2" by onCredentialRetrieved.
        mCredentialRequest = new CredentialRequest.Builder()
                .setSupportsPasswordLogin(true)
                .setAccountTypes("https://accounts.google.com")
                .build();

        Auth.CredentialsApi.request(mCredentialsApiClient, mCredentialRequest).setResultCallback(
                new ResultCallback<CredentialRequestResult>() {
                    @Override
                    public void onResult(CredentialRequestResult credentialRequestResult) {
                        if (credentialRequestResult.getStatus().isSuccess()) {
                            // Successfully read the credential without any user interaction, this
                            // means there was only a single credential and the user has auto
                            // sign-in enabled.
                            Credential credential = credentialRequestResult.getCredential();
                            // Settling here goes through onCredentialRetrieved, which uses the
                            // shared field rather than this call's parameter.
                            onCredentialRetrieved(credential);
                        } else {
                            // Reading the credential requires resolution, which means the user
                            // may be asked to pick among multiple credentials if they exist.
                            Status status = credentialRequestResult.getStatus();
                            // RESOLUTION_REQUIRED launches the picker, SIGN_IN_REQUIRED means
                            // nothing is saved, and every other code is a generic failure. Both of
                            // the last two reject with "-2".
                            if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                                try {
                                    status.startResolutionForResult(activity, RC_READ);
                                } catch (IntentSender.SendIntentException e) {
                                    // This rejection and the two below use the method's parameter
                                    // and leave the field set, so a later onActivityResult could
                                    // still settle it.
                                    promise.reject("-1", "Failed to send resolution.");
                                }
                            } else if (status.getStatusCode() != CommonStatusCodes.SIGN_IN_REQUIRED) {
                                // Any other failure rejects the request.
                                promise.reject("-2", "Unsuccessful credential request");
                            } else {
                                // No credential is saved.
                                promise.reject("-2", "No saved credentials");
                            }
                        }
                    }
                }); // end request.
    }

    @ReactMethod
    public void saveCredentials(final String email, final String password, final Promise promise) {
        try {
            this.promise = promise;

            final Activity activity = getCurrentActivity();
            // The email becomes the credential id and only a password is attached, so the saved
            // entry is a password credential.
            Credential credential = new Credential.Builder(email)
                    .setPassword(password)
                    .build();

            if (mCredentialsApiClient.isConnected()) {
                Auth.CredentialsApi.save(mCredentialsApiClient, credential).setResultCallback(
                        new ResultCallback() {
                            @Override
                            public void onResult(Result result) {
                                Status status = result.getStatus();
                                // A direct success resolves this call's parameter but leaves the
                                // shared field set.
                                if (status.isSuccess()) {
                                    promise.resolve(true);
                                    return;
                                }

                                if (status.hasResolution()) {
                                    try {
                                        // The user step's outcome arrives in onActivityResult as
                                        // RC_SAVE, which resolves true or rejects with "-3".
                                        status.startResolutionForResult(activity, RC_SAVE);
                                    } catch (IntentSender.SendIntentException e) {
                                        promise.reject("-1", "Failed to send resolution.");
                                    }
                                } else {
                                    promise.reject("-2", "Save failed");
                                }
                            }
                        }); // end save
            } else {
                promise.reject("-4", "Google API client not connected");
            }
        } catch (Exception e) {
            // Any exception thrown while building or sending the save rejects with "-3" and a
            // fixed message, without the exception's details.
            promise.reject("-3", "Exception");
        }

    }

    @ReactMethod
    public void signOut(final Callback successCallback, final Callback errorCallback) {
    }
}
