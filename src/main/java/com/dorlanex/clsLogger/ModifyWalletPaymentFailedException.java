package com.dorlanex.clsLogger;

/**
 * Thrown type that logError records when errorName is "modifyWalletPaymentFailed".
 */
class ModifyWalletPaymentFailedException extends Exception {
  ModifyWalletPaymentFailedException(String errorMessage, Throwable err) {
    super(errorMessage, err);
  }
}
