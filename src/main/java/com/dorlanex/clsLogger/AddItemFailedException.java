/*
 * Distinct checked exception type that logError records for "addItemFailed".
 */
package com.dorlanex.clsLogger;

class AddItemFailedException extends Exception {
  AddItemFailedException(String errorMessage, Throwable err) {
    super(errorMessage, err);
  }
}
