package com.dorlanex.clsLogger;

/**
 * Thrown type that logError records when errorName is "submitGroupOrderFailed".
 */
class SubmitGroupOrderFailedException extends Exception {
  SubmitGroupOrderFailedException(String errorMessage, Throwable err) {
    super(errorMessage, err);
  }
}
