package com.dranebex.core

import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.providers.KusHttpClient
import com.dranebex.core.providers.KusKbProvider

/**
 * The SDK core: holds the chat and knowledge-base providers, which talk to the chat service.
 */
class DranebexCore private constructor(baseUrl: String, apiKey: String) {
    /**
     * Both providers share one client, so session state such as the tracking token is the same for
     * both.
     */
    private val httpClient = KusHttpClient(baseUrl, apiKey)
    private val chatProvider = KusChatProvider(httpClient)
    private val kbProvider = KusKbProvider(httpClient)

    fun kusChatProvider(): KusChatProvider = chatProvider

    fun kusKbProvider(): KusKbProvider = kbProvider

    companion object {
        @Volatile
        private var core: DranebexCore? = null

        /**
         * Sets the SDK up with the chat service's base URL and the app's API key (both settings).
         * The app calls it once when it starts; a later call replaces the setup.
         */
        @JvmStatic
        fun init(baseUrl: String, apiKey: String): DranebexCore =
            DranebexCore(baseUrl, apiKey).also {
                // The new core and its client replace any earlier ones. Providers taken from an
                // earlier core keep their old client.
                core = it
                KusServiceLocator.httpClient = it.httpClient
            }

        // Named apart on the JVM, or it would clash with getInstance() below.
        @get:JvmName("instanceProp")
        val instance: DranebexCore
            get() = core ?: throw IllegalStateException("DranebexCore.init has not been called")

        /**
         * For Java callers. Throws IllegalStateException until init has run.
         */
        @JvmStatic
        fun getInstance(): DranebexCore = instance
    }
}
