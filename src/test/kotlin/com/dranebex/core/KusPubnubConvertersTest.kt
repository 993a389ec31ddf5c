package com.dranebex.core

import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.pubnub.KusPubnubMessageEventType
import com.dranebex.core.models.pubnub.asList
import com.dranebex.core.models.pubnub.asMapOfChannelWithTimeToken
import com.dranebex.core.models.pubnub.asTypingStatus
import com.dranebex.core.models.pubnub.getMessageEvent
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.pubnub.api.models.consumer.history.PNFetchMessageItem
import com.pubnub.api.models.consumer.history.PNFetchMessagesResult
import com.pubnub.api.models.consumer.history.PNHistoryItemResult
import com.pubnub.api.models.consumer.history.PNHistoryResult
import com.pubnub.api.models.consumer.pubsub.BasePubSubResult
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The PubNub converters on real pubnub-gson result objects; JSON is written with ' for ". */
@RunWith(RobolectricTestRunner::class)
class KusPubnubConvertersTest {
    /**
     * Swapping ' for " lets JSON sit in Kotlin strings without escapes. A value that needs a
     * literal ' cannot be written this way.
     */
    private fun json(text: String): JsonElement = JsonParser.parseString(text.replace('\'', '"'))

    /**
     * One envelope, on channel chat-1 with timetoken 7, is shared by every signal and message
     * built in signalsAndEvents.
     */
    private val base = BasePubSubResult.builder().channel("chat-1").timetoken(7L).build()

    @Test
    fun historyKeepsMessagesAndSatisfactionsAndSkipsBadEntries() {
        // Only the chat_message and satisfaction_response entries should come through. The
        // chat_session entry and the bare string are dropped without failing the whole list.
        val entries = listOf(
            "{'data':{'type':'chat_message','id':'m1','attributes':{'body':'Hi'}}}" to 11L,
            "{'data':{'type':'chat_session','id':'cv1','attributes':{}}}" to 12L,
            "'not a document'" to 13L,
            "{'data':{'type':'satisfaction_response','id':'sr1','attributes':{'lockedAt':'2026-01-02T00:00:00Z'}}}" to 14L
        )
        val history = PNHistoryResult.builder().messages(entries.map { (entry, timetoken) ->
            PNHistoryItemResult.builder().entry(json(entry)).timetoken(timetoken).build()
        }).build()
        val items = history.asList()
        // Each item keeps its own history timetoken: 11 for m1 and 14 for sr1, so the skipped
        // entries do not shift the values.
        assertEquals(listOf("m1" to 11L, "sr1" to 14L), items.map {
            if (it is KusChatMessage) it.id to it.pubnubTimetoken else (it as KusSatisfaction).id to it.timetoken
        })
    }

    @Test
    fun readReceiptsAreMappedByChannel() {
        fun item(message: String, timetoken: Long) =
            PNFetchMessageItem.builder().message(json(message)).timetoken(timetoken).build()
        val result = PNFetchMessagesResult.builder().channels(mapOf(
            "abc12345xyz" to listOf(item("{'eventType':'read'}", 5L), item("{'eventType':'typing'}", 6L)),
            "def67890uvw" to listOf(item("'plain text'", 8L), item("{'name':'read'}", 9L))
        )).build()
        // Only the first channel has an entry with eventType "read", so it is the only key, with
        // timetoken 5. Given "c1", the converter turns "abc12345xyz" into "abcxyz". The plain
        // string and the {'name':'read'} entry on the second channel count for nothing.
        assertEquals(mapOf("abcxyz" to 5L), result.asMapOfChannelWithTimeToken("c1"))
    }

    @Test
    fun signalsAndEvents() {
        // A bare string "typing" reads as typing started.
        assertEquals(KusTypingStatus.USER_TYPING_STARTED, PNSignalResult(base, json("'typing'")).asTypingStatus())
        // The same word inside an object is not recognised and gives TYPING_UNKNOWN.
        assertEquals(KusTypingStatus.TYPING_UNKNOWN, PNSignalResult(base, json("{'status':'typing'}")).asTypingStatus())
        // The unknown "extra" key does not stop name and eventType from being read.
        val event = PNMessageResult(base, json("{'name':'merged','eventType':'read','extra':1}")).getMessageEvent()!!
        assertEquals(listOf(KusPubnubMessageEventType.MERGED, KusPubnubMessageEventType.READ), listOf(event.name, event.eventType))
    }
}
