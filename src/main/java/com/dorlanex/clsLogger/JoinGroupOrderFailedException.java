package com.dorlanex.clsLogger;

/**
 * Thrown type that logError records when errorName is "joinGroupOrderFailed".
 */
class JoinGroupOrderFailedException extends Exception {
  JoinGroupOrderFailedException(String errorMessage, Throwable err) {
    super(errorMessage, err);
  }
}
