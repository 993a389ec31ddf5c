/* Stand-in for the Forter SDK enum of the same name (see ForterSDK). */
package com.forter.mobile.fortersdk.models;

public enum TrackType { OTHER, ADD_TO_CART, REMOVE_FROM_CART, PAYMENT_INFO, ACCOUNT_LOGIN, ACCOUNT_LOGOUT }
