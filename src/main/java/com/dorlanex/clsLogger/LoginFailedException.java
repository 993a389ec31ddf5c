package com.dorlanex.clsLogger;

/**
 * Thrown type that logError records when errorName is "loginFailed".
 */
class LoginFailedException extends Exception {
  LoginFailedException(String errorMessage, Throwable err) {
    super(errorMessage, err);
  }
}
