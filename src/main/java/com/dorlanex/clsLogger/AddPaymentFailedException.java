/*
 * Distinct checked exception type that logError records for "addPaymentFailed".
 */
package com.dorlanex.clsLogger;

class AddPaymentFailedException extends Exception {
  AddPaymentFailedException(String errorMessage, Throwable err) {
    super(errorMessage, err);
  }
}
