package com.dranebex.ui.utils.helpers

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.dranebex.ui.model.KusEvent

/**
 * Whether the device has a connected network. The value is read when the first observer starts
 * and then follows the system's network callbacks while anything observes it.
 */
internal class KusNetworkLiveData(context: Context) : LiveData<Boolean>() {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Callbacks arrive off the main thread, so the value is posted rather than set.
            postValue(true)
        }

        // Another network may still be up when one is lost, so the state is read again.
        override fun onLost(network: Network) {
            postValue(isConnected())
        }
    }

    override fun onActive() {
        super.onActive()
        // Set directly so that observers get a value before any callback arrives.
        value = isConnected()
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // Only networks with the internet capability trigger onAvailable.
        connectivityManager.registerNetworkCallback(request, networkCallback)
    }

    override fun onInactive() {
        super.onInactive()
        // Every registration in onActive is undone here, so the same callback can be registered
        // again next time.
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    @Suppress("DEPRECATION")
    private fun isConnected(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true
}

/**
 * Fires true when the network comes back after it was lost.
 */
internal fun LiveData<Boolean>.reconnectEvents(): LiveData<KusEvent<Boolean>> =
    MediatorLiveData<KusEvent<Boolean>>().apply {
        // Null until the first value arrives, so the first reading never fires, even when it is
        // true.
        var wasConnected: Boolean? = null
        addSource(this@reconnectEvents) { connected ->
            if (wasConnected == false && connected) value = KusEvent(true)
            wasConnected = connected
        }
    }
