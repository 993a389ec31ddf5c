/*
 * Distinct checked exception type that logError records for "applyCartPropertiesFailed".
 */
package com.dorlanex.clsLogger;

class ApplyCartPropertiesFailedException extends Exception {
  ApplyCartPropertiesFailedException(String errorMessage, Throwable err) {
    super(errorMessage, err);
  }
}
