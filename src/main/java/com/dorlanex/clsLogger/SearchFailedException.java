package com.dorlanex.clsLogger;

/**
 * Thrown type that logError records when errorName is "searchFailed".
 */
class SearchFailedException extends Exception {
  SearchFailedException(String errorMessage, Throwable err) {
    super(errorMessage, err);
  }
}
