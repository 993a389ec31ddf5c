/* Stand-in for the Forter SDK enum of the same name (see ForterSDK). */
package com.forter.mobile.fortersdk.models;

public enum ForterAccountIDType { MERCHANT_ACCOUNT_ID }
