package com.dranebex.core.utils.log

import com.dranebex.core.KusServiceLocator

/**
 * Reports an error to the chat service's log (once DranebexCore is set up) and to KusLog.
 */
object KusRemoteLog {
    fun logError(tag: String, message: String) {
        // Logged locally first, so the message is kept even when the remote post fails.
        KusLog.kusLogError("$tag: $message")
        // httpClient is null until DranebexCore is set up, and then only the local log gets the
        // error.
        KusServiceLocator.httpClient?.postLog(tag, message, null)
    }

    fun logError(tag: String, message: String, e: Throwable) {
        KusLog.kusLogError("$tag: $message", e)
        KusServiceLocator.httpClient?.postLog(tag, message, e)
    }
}
