package com.dranebex.core.providers

import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.KusSchedule
import com.dranebex.core.models.KusTrackingToken
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatSettings
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusCsatForm
import com.dranebex.core.models.chat.KusCurrentCustomer
import com.dranebex.core.models.chat.KusCustomerDescribeAttributes
import com.dranebex.core.models.chat.KusMessagePage
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSessionStats
import com.dranebex.core.models.chat.KusUser
import com.squareup.moshi.Types
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The chat side of the chat service. Every call suspends until the service answers and never
 * throws: a failure comes back as KusResult.Error. The customer calls start an anonymous customer
 * session (a tracking token) when there is none yet.
 */
class KusChatProvider internal constructor(private val http: KusHttpClient) {
    /**
     * Guards creating and replacing the tracking token. Calls made at the same time start at most
     * one anonymous customer, and a login is not undone by one.
     */
    private val sessionLock = Mutex()

    /**
     * Goes without asCustomer, so it starts no customer session.
     */
    suspend fun fetchChatSettings(): KusResult<KusChatSettings> =
        http.call("GET", "/chat/settings", KusChatSettings::class.java)

    /**
     * The team's business hours and holidays.
     */
    suspend fun fetchSchedule(): KusResult<KusSchedule> = http.call("GET", "/chat/schedule", KusSchedule::class.java)

    /**
     * Online when the settings say so and the schedule (if the team has one) is open now.
     */
    suspend fun fetchChatAvailability(): KusResult<KusChatAvailability> {
        val settings = fetchChatSettings()
        // An Error holds no data, so it is returned as it is.
        if (settings is KusResult.Error) return settings
        return KusResult.Success(
            when (settings.dataOrNull?.availability) {
                "disabled" -> KusChatAvailability.KUS_NONE
                "offline" -> KusChatAvailability.KUS_OFFLINE
                else -> if (fetchSchedule().dataOrNull?.isOpenAt(System.currentTimeMillis()) == false) {
                    KusChatAvailability.KUS_OFFLINE
                } else {
                    KusChatAvailability.KUS_ONLINE
                }
            }
        )
    }

    /**
     * The customer's tracking token; starts an anonymous customer when there is none.
     */
    suspend fun fetchTrackingToken(): KusResult<KusTrackingToken> =
        asCustomer { http.call("GET", "/chat/tracking", KusTrackingToken::class.java) }

    /**
     * Logs the customer in with the app's signed token (JWT); later calls act as that customer.
     */
    suspend fun logIn(jwt: String): KusResult<KusTrackingToken> = sessionLock.withLock {
        // The new token replaces any anonymous one. A failed login, or an answer without a token,
        // keeps the old token.
        http.call<KusTrackingToken>("POST", "/chat/customers/login", KusTrackingToken::class.java, mapOf("jwt" to jwt))
            .also { result -> result.dataOrNull?.token?.let { http.trackingToken = it } }
    }

    /**
     * Forgets the customer; the next customer call starts a new anonymous customer.
     */
    fun logOut() {
        http.trackingToken = null
    }

    suspend fun describeCustomer(attributes: KusCustomerDescribeAttributes): KusResult<KusCurrentCustomer> {
        // Null parts are dropped, so the PATCH sends only what was given. With phones alone the
        // body is {phones: [...]}.
        val body = mapOf(
            "emails" to attributes.emails?.map { mapOf("email" to it.email) },
            "phones" to attributes.phones,
            "urls" to attributes.urls,
            "custom" to attributes.custom
        ).filterValues { it != null }
        return asCustomer { http.call("PATCH", "/chat/customers/current", KusCurrentCustomer::class.java, body) }
    }

    suspend fun fetchCurrentCustomer(): KusResult<KusCurrentCustomer> =
        asCustomer { http.call("GET", "/chat/customers/current", KusCurrentCustomer::class.java) }

    /**
     * The customer's conversations, latest first, one page (from 1) at a time.
     */
    suspend fun fetchConversations(page: Int = 1, pageSize: Int = 20): KusResult<List<KusConversation>> =
        asCustomer {
            // page and pageSize go into the query as given. The default is the first page of 20.
            http.call("GET", "/chat/conversations?page=$page&pageSize=$pageSize", listOf(KusConversation::class.java))
        }

    suspend fun fetchConversation(conversationId: String): KusResult<KusConversation> =
        asCustomer { http.call("GET", "/chat/conversations/$conversationId", KusConversation::class.java) }

    suspend fun createConversation(): KusResult<KusConversation> =
        asCustomer { http.call("POST", "/chat/conversations", KusConversation::class.java, emptyMap()) }

    /**
     * The conversation's messages, oldest first, with their templates resolved.
     */
    suspend fun fetchMessages(conversationId: String): KusResult<KusMessagePage> =
        asCustomer { http.call("GET", "/chat/conversations/$conversationId/messages", KusMessagePage::class.java) }

    /**
     * Sends a message; an attachment (name, contentType and the file's bytes in base64 as data)
     * goes with it.
     */
    suspend fun sendMessage(conversationId: String, body: String, attachment: Map<String, String>? = null): KusResult<KusChatMessage> =
        asCustomer {
            // A missing attachment is left out, not sent as null.
            val message = mapOf("body" to body, "attachment" to attachment).filterValues { it != null }
            http.call("POST", "/chat/conversations/$conversationId/messages", KusChatMessage::class.java, message)
        }

    suspend fun fetchAttachment(attachmentId: String): KusResult<KusChatAttachment> =
        asCustomer { http.call("GET", "/chat/attachments/$attachmentId", KusChatAttachment::class.java) }

    suspend fun endConversation(conversationId: String): KusResult<KusConversation> =
        asCustomer {
            http.call("PATCH", "/chat/conversations/$conversationId", KusConversation::class.java, mapOf("ended" to true))
        }

    /**
     * The satisfaction survey of an ended conversation.
     */
    suspend fun fetchSatisfaction(conversationId: String): KusResult<KusSatisfaction> =
        asCustomer { http.call("GET", "/chat/conversations/$conversationId/satisfaction", KusSatisfaction::class.java) }

    suspend fun fetchSatisfactionForm(formId: String): KusResult<KusCsatForm> =
        asCustomer { http.call("GET", "/chat/satisfaction-forms/$formId", KusCsatForm::class.java) }

    /**
     * Sends the rating and/or the answer to the follow-up question.
     */
    suspend fun submitSatisfactionResponse(satisfactionId: String, rating: Int?, answer: String?): KusResult<KusSatisfaction> {
        // With both values null the body is empty.
        val body = mapOf("rating" to rating, "answer" to answer).filterValues { it != null }
        return asCustomer { http.call("PUT", "/chat/satisfaction/$satisfactionId", KusSatisfaction::class.java, body) }
    }

    /**
     * Marks the conversation's messages read.
     */
    suspend fun markRead(conversationId: String): KusResult<KusSessionStats> =
        asCustomer { http.call("POST", "/chat/conversations/$conversationId/read", KusSessionStats::class.java, emptyMap()) }

    /**
     * A team member, as named by a message's sentById.
     */
    suspend fun fetchUser(userId: String): KusResult<KusUser> =
        http.call("GET", "/chat/users/$userId", KusUser::class.java)

    /**
     * The lock covers only the token check, so the calls themselves still run side by side.
     */
    private suspend fun <T> asCustomer(call: suspend () -> KusResult<T>): KusResult<T> {
        sessionLock.withLock {
            if (http.trackingToken == null) {
                // POST starts the anonymous customer, and fetchTrackingToken reads it with GET.
                val token = http.call<KusTrackingToken>("POST", "/chat/tracking", KusTrackingToken::class.java, emptyMap())
                // Returning here releases the lock, and the call is not made without a session.
                if (token is KusResult.Error) return token
                // A success without a token leaves it null. The call then goes out without one,
                // and the next call tries again.
                http.trackingToken = token.dataOrNull?.token
            }
        }
        return call()
    }

    /**
     * This is a member, so inside this class listOf(type) gives Moshi a List<type>, not a
     * one-element list.
     */
    private fun listOf(type: Class<*>) = Types.newParameterizedType(List::class.java, type)
}
