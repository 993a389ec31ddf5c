package com.dranebex.ui

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.KusPreferredView
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.KusTrackingToken
import com.dranebex.core.models.chat.KusCurrentCustomer
import com.dranebex.core.models.chat.KusCustomerDescribeAttributes
import com.dranebex.core.providers.KusPushNotification
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.repository.KusConversationRepository
import com.dranebex.ui.utils.helpers.createDranebexNotificationChannel
import com.dranebex.ui.utils.helpers.sendDranebexChatNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The SDK's entry for the host app: it opens the chat, tells the chat service who the customer is
 * and shows the chat's push notifications. The app sets it up once with [init] when it starts.
 */
class Dranebex private constructor(private val application: Application, internal val pubnubOrigin: String) {

    // The answers come back on the main thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Looked up on each use, so a later init that replaces DranebexCore is picked up.
     */
    private val chatProvider
        get() = DranebexCore.getInstance().kusChatProvider()

    /**
     * The customer's conversations as far as the chat history loaded them; a new setup starts
     * with none.
     */
    internal val conversationRepository = KusConversationRepository()

    /**
     * Starts the SDK's activity: on the knowledge base's root for KB_ONLY, otherwise on the chat
     * history.
     */
    fun open(preferredView: KusPreferredView = KusPreferredView.DEFAULT) {
        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application context,
        // not from an activity.
        val intent = Intent(application, KusChatActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("preferredView", preferredView.name)
        application.startActivity(intent)
    }

    /**
     * Logs the customer in with the app's signed token; the conversations listed from then on are
     * that customer's.
     */
    fun logIn(jwt: String, onResponse: (KusResult<KusTrackingToken>) -> Unit) {
        // Cleared before the login is sent, so the previous customer's conversations are not
        // listed for the new one.
        conversationRepository.clear()
        // onResponse runs on the main thread. SupervisorJob keeps one failed call from cancelling
        // the others in scope.
        scope.launch { onResponse(chatProvider.logIn(jwt)) }
    }

    fun describeCustomer(
        attributes: KusCustomerDescribeAttributes,
        onResponse: ((KusResult<KusCurrentCustomer>) -> Unit)? = null
    ) {
        scope.launch {
            val result = chatProvider.describeCustomer(attributes)
            // The describe call goes out even when no callback is given.
            onResponse?.invoke(result)
        }
    }

    /**
     * Forgets the customer; the chat starts over with a new anonymous customer.
     */
    fun logOut() {
        // The repository is emptied right after the provider forgets the customer, so the old
        // conversations are not listed for the new anonymous one.
        chatProvider.logOut()
        conversationRepository.clear()
    }

    /**
     * The host app passes each push message's data here. A chat push (one with a displayText)
     * is shown as a notification on the SDK's channel and true is returned; anything else is
     * left to the app.
     */
    fun handlePushNotification(data: Map<String, String>): Boolean {
        val displayText = data["displayText"]
        // A missing or blank displayText means the push is not the chat's, and false leaves it to
        // the app.
        if (displayText.isNullOrBlank()) return false
        KusLog.kusLogDebug("Showing a chat push for conversation ${data["conversationId"]}")
        // Both conversationId and title may be absent and are passed on as null.
        application.getSystemService(NotificationManager::class.java).sendDranebexChatNotification(
            KusPushNotification(displayText, data["conversationId"], data["title"]),
            application
        )
        return true
    }

    companion object {
        /**
         * Volatile so a setup made on one thread is seen by getInstance on another.
         */
        @Volatile
        private var dranebex: Dranebex? = null

        /**
         * Sets the SDK up with the app's API key, the chat service's URL and the URL of PubNub's
         * origin (all settings) and creates the chat's notification channel. A later call
         * replaces the setup.
         */
        @JvmStatic
        fun init(application: Application, apiKey: String, baseUrl: String, pubnubOrigin: String) {
            // Core is set up first because chatProvider, used by every call on the new instance,
            // goes through DranebexCore.getInstance().
            DranebexCore.init(baseUrl, apiKey)
            application.createDranebexNotificationChannel()
            // Replacing the instance also gives a new, empty conversation repository.
            dranebex = Dranebex(application, pubnubOrigin)
        }

        /**
         * Throws IllegalStateException until init has run.
         */
        @JvmStatic
        fun getInstance(): Dranebex =
            dranebex ?: throw IllegalStateException("Dranebex.init has not been called")
    }
}
