/*
 * Distinct checked exception type that logError records for "addGiftCardFailed".
 */
package com.dorlanex.clsLogger;

class AddGiftCardFailedException extends Exception {
  AddGiftCardFailedException(String errorMessage, Throwable err) {
    super(errorMessage, err);
  }
}
