package com.dorlanex.clsLogger;

/**
 * Thrown type that logError records when errorName is "payWithThirdPartyFailed".
 */
class PayWithThirdPartyFailedException extends Exception {
  PayWithThirdPartyFailedException(String errorMessage, Throwable err) {
    super(errorMessage, err);
  }
}
