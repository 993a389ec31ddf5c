package com.dranebex.core.models

/**
 * The answer of every provider call: the data, or the error that kept it from coming.
 */
sealed class KusResult<out T> {
    data class Success<out T>(val data: T) : KusResult<T>()

    data class Error(val exception: Exception) : KusResult<Nothing>()

    /**
     * Null for an Error, and also for a Success whose data is null.
     */
    val dataOrNull: T?
        get() = (this as? Success)?.data
}
