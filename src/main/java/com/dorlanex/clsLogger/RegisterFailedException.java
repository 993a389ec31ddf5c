package com.dorlanex.clsLogger;

/**
 * Thrown type that logError records when errorName is "registerFailed".
 */
class RegisterFailedException extends Exception {
  RegisterFailedException(String errorMessage, Throwable err) {
    super(errorMessage, err);
  }
}
