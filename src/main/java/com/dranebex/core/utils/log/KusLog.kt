package com.dranebex.core.utils.log

import android.util.Log

/**
 * The SDK's local log, under the tag "Dranebex".
 */
object KusLog {
    /**
     * Every SDK message shares this tag, so one logcat filter shows them all.
     */
    private const val TAG = "Dranebex"

    fun kusLogError(message: String) {
        Log.e(TAG, message)
    }

    fun kusLogError(message: String, e: Throwable) {
        Log.e(TAG, message, e)
    }

    fun kusLogDebug(message: String) {
        Log.d(TAG, message)
    }

    /**
     * Info level, with the throwable's stack trace.
     */
    fun kusLogInfo(message: String, e: Throwable) {
        Log.i(TAG, message, e)
    }
}
