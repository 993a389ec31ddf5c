/*
 * Distinct checked exception type that logError records for "addPromoFailed".
 */
package com.dorlanex.clsLogger;

class AddPromoFailedException extends Exception {
  AddPromoFailedException(String errorMessage, Throwable err) {
    super(errorMessage, err);
  }
}
