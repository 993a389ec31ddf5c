package com.dorlanex.clsLogger;

/**
 * Thrown type that logError records when errorName is "reorderFailed".
 */
class ReorderFailedException extends Exception {
  ReorderFailedException(String errorMessage, Throwable err) {
    super(errorMessage, err);
  }
}
