package com.dranebex.ui

import android.content.Context
import androidx.lifecycle.LiveData
import com.dranebex.core.DranebexCore
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.repository.KusChatMessageRepository
import com.dranebex.ui.repository.KusConversationRepository
import com.dranebex.ui.repository.KusKbRepository
import com.dranebex.ui.utils.helpers.KusNetworkLiveData
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.UserId
import java.net.URI
import java.util.UUID

/**
 * Hands the UI its providers, the app-wide repositories and the network state.
 */
internal object KusUiServiceLocator {

    /**
     * One instance of each for the whole process, shared by every screen.
     */
    private val chatMessageRepository = KusChatMessageRepository()
    private val kbRepository = KusKbRepository()

    fun chatProvider(): KusChatProvider = DranebexCore.getInstance().kusChatProvider()

    /**
     * Taken from Dranebex, so each init brings its own repository.
     */
    fun provideConversationRepository(): KusConversationRepository =
        Dranebex.getInstance().conversationRepository

    fun provideChatMessageRepository(): KusChatMessageRepository = chatMessageRepository

    fun provideKbRepository(): KusKbRepository = kbRepository

    /**
     * A PubNub client with the chat's subscribe key, on the origin Dranebex was set up with.
     */
    fun providePubnub(subscribeKey: String): PubNub {
        // Only the origin URL's authority (host and port) and its scheme are used, and any path is
        // dropped. TLS is on only for "https".
        val origin = URI(Dranebex.getInstance().pubnubOrigin)
        return PubNub(
            PNConfiguration(UserId(UUID.randomUUID().toString())).setSubscribeKey(subscribeKey)
                .setOrigin(origin.authority).setSecure(origin.scheme == "https")
        )
    }

    /**
     * A network monitor for one screen; it listens to the system only while observed.
     */
    fun provideNetworkLiveData(context: Context): LiveData<Boolean> =
        KusNetworkLiveData(context.applicationContext)
}
