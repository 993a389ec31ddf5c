/*
 * Stand-in for com.google.android.gms.common.api.Api (play-services-base, which stays off the
 * classpath because its client reaches the on-device Google Play services). An Api only marks a
 * service that a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api {
}
