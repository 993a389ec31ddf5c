package com.dorlanex.clsLogger;

/**
 * Thrown type that logError records when errorName is "goToCheckoutFailed".
 */
class GoToCheckoutFailedException extends Exception {
    GoToCheckoutFailedException(String errorMessage, Throwable err) {
        super(errorMessage, err);
    }
}
