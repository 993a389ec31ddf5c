package com.dranebex.ui.model

import androidx.lifecycle.Observer

/**
 * A LiveData value that is handled once, such as a request to navigate. A view that observes the
 * same LiveData again after it is re-created does not handle it a second time.
 */
internal class KusEvent<out T>(val content: T) {
    /**
     * The flag is not synchronized, so events are marked on the main thread, where LiveData calls
     * its observers.
     */
    private var hasBeenHandled = false

    /**
     * Returns true only the first time, so exactly one observer handles the event.
     */
    fun markHandled(): Boolean {
        if (hasBeenHandled) return false
        hasBeenHandled = true
        return true
    }
}

/**
 * Calls [onEvent] with the content of each event that was not handled yet. A null content is
 * passed on too, so KusEvent<String?> can carry "no id".
 */
internal class KusEventObserver<T>(private val onEvent: (T) -> Unit) : Observer<KusEvent<T>> {
    /**
     * A null event, such as a cleared LiveData, is skipped.
     */
    override fun onChanged(event: KusEvent<T>?) {
        if (event != null && event.markHandled()) {
            onEvent(event.content)
        }
    }
}
