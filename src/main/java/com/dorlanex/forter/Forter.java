/*
 * Bridges the ForterSDK singleton to JavaScript as a React Native native module. setUserInfo
 * registers the merchant account id. trackNavigation maps a type string to a NavigationType before
 * reporting a named screen visit, and trackLogin and trackLogout report account actions.
 */
package com.dorlanex.forter;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.forter.mobile.fortersdk.ForterSDK;
import com.forter.mobile.fortersdk.models.ForterAccountIDType;
import com.forter.mobile.fortersdk.models.NavigationType;
import com.forter.mobile.fortersdk.models.TrackType;

public class Forter extends ReactContextBaseJavaModule {

    public Forter(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() { return "Forter"; }

    @ReactMethod
    public void setUserInfo(final String userId) {
        // The id is always registered as MERCHANT_ACCOUNT_ID, whatever kind of id the caller
        // passes.
        ForterSDK.getInstance().setAccountUID(ForterAccountIDType.MERCHANT_ACCOUNT_ID, userId);
    }

    @ReactMethod
    public void trackNavigation(final String type, final String name) {
        NavigationType navigationType;
        // Matching is exact, including the "NavigationType." prefix and case, so "CART" or
        // "NavigationType.cart" both fall through to APP.
        switch(type) {
            case "NavigationType.ACCOUNT":
                navigationType = NavigationType.ACCOUNT;
                break;
            case "NavigationType.CART":
                navigationType = NavigationType.CART;
                break;
            case "NavigationType.HELP":
                navigationType = NavigationType.HELP;
                break;
            case "NavigationType.PRODUCT":
                navigationType = NavigationType.PRODUCT;
                break;
            case "NavigationType.SEARCH":
                navigationType = NavigationType.SEARCH;
                break;
            case "NavigationType.CHECKOUT":
                navigationType = NavigationType.CHECKOUT;
                break;
            default:
                navigationType = NavigationType.APP;
        }
        ForterSDK.getInstance().trackNavigation(navigationType, name);
    }

    @ReactMethod
    public void trackLogin() {
        // Sends only the action type, with no user detail attached in this call.
        ForterSDK.getInstance().trackAction(TrackType.ACCOUNT_LOGIN);
    }

    @ReactMethod
    public void trackLogout() {
        ForterSDK.getInstance().trackAction(TrackType.ACCOUNT_LOGOUT);
    }
}
