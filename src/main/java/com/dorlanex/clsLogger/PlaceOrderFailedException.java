package com.dorlanex.clsLogger;

/**
 * Thrown type that logError records when errorName is "placeOrderFailed".
 */
class PlaceOrderFailedException extends Exception {
  PlaceOrderFailedException(String errorMessage, Throwable err) {
    super(errorMessage, err);
  }
}
