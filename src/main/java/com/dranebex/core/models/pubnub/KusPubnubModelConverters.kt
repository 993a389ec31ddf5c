/*
 * Converts PubNub SDK results (history entries, live messages, signals and fetched messages) into
 * app models. Each payload is turned into a JSON string and parsed with adapters from the shared
 * Moshi instance. Most converters catch parse exceptions, log them and return null or a fallback
 * instead of throwing. The list converters drop the items that fail. Chat messages and
 * satisfaction records get the PubNub timetoken copied onto them after parsing, and satisfaction
 * records need a non-null timetoken.
 */
package com.dranebex.core.models.pubnub

import com.dranebex.core.KusServiceLocator
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationMerge
import com.dranebex.core.models.chat.KusConversationMergeData
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.utils.log.KusLog
import com.dranebex.core.utils.log.KusRemoteLog
import com.pubnub.api.models.consumer.history.PNFetchMessageItem
import com.pubnub.api.models.consumer.history.PNFetchMessagesResult
import com.pubnub.api.models.consumer.history.PNHistoryResult
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult

/**
 * This is read once when the file is initialized, and every converter here builds its adapters
 * from this instance.
 */
private val moshi = KusServiceLocator.moshi

fun PNHistoryResult.asList(): List<Any> {
    val messages = arrayListOf<Any>()
    val kusObjectBaseModelAdapter = moshi.adapter(KusObjectBaseModel::class.java)
    this.messages.forEach { message ->
        try {
            // This first parse only reads the envelope to learn the model type; the same entry is
            // then parsed again into the concrete class below.
            val kusObjectBaseModel = kusObjectBaseModelAdapter.fromJson(message.entry.toString())
            // An entry without data is skipped and nothing is logged for it.
            val model = kusObjectBaseModel?.data ?: return@forEach

            when (model.type) {
                KusModelType.CHAT_MESSAGE -> {
                    // A null conversion result skips the entry instead of adding null to the list.
                    messages.add(
                        convertToChatMessage(
                            jsonString = message.entry.toString(),
                            timetoken = message.timetoken
                        ) ?: return@forEach
                    )
                }
                KusModelType.SATISFACTION_RESPONSE -> {
                    messages.add(
                        convertToSatisfaction(
                            jsonString = message.entry.toString(),
                            timetoken = message.timetoken
                        ) ?: return@forEach
                    )
                }
                else -> {
                    KusLog.kusLogDebug("Chat history contains message of invalid model ${model.type}")
                    return@forEach
                }
            }
        } catch (e: Exception) {
            val classTag = "KusPubnubModelConverters"
            val message = "Exception while converting pubnub chat history"
            KusRemoteLog.logError(classTag, message, e)
            KusLog.kusLogError(message, e)
        }
    }
    // The list mixes KusChatMessage and KusSatisfaction items in history order, so callers must
    // check the type of each item.
    return messages
}

fun PNMessageResult.asChatMessage(): KusChatMessage? {
    return convertToChatMessage(
        jsonString = this.message.toString(),
        timetoken = this.timetoken
    )
}

fun PNFetchMessageItem.asChatMessage(): KusChatMessage? {
    return convertToChatMessage(
        jsonString = this.message.toString(),
        timetoken = this.timetoken
    )
}

/**
 * Returns null when parsing throws or the JSON is a literal null; a null timetoken is stored as it
 * is.
 */
private fun convertToChatMessage(jsonString: String, timetoken: Long?): KusChatMessage? {
    return try {
        moshi.adapter(KusChatMessage::class.java).fromJson(jsonString)?.apply {
            this.pubnubTimetoken = timetoken
        }
    } catch (e: Exception) {
        KusLog.kusLogError("Exception while converting json asChatMessage", e)
        null
    }
}

private fun convertToSatisfaction(jsonString: String, timetoken: Long?): KusSatisfaction? {
    // This is checked before parsing, so no satisfaction record is ever returned without a
    // timetoken.
    if (timetoken == null) {
        KusLog.kusLogError("Exception while converting json asSatisfaction. Timetoken is null")
        return null
    }

    return try {
        moshi.adapter(KusSatisfaction::class.java).fromJson(jsonString)?.apply {
            this.timetoken = timetoken
        }
    } catch (e: Exception) {
        KusLog.kusLogError("Exception while converting json asSatisfaction", e)
        null
    }
}

fun PNMessageResult.asConversation(): KusConversation? {
    return try {
        moshi.adapter(KusConversation::class.java).fromJson(this.message.toString())
    } catch (e: Exception) {
        KusLog.kusLogError("Exception while converting PNMessageResult asConversation", e)
        null
    }
}

fun PNMessageResult.asSatisfaction(): KusSatisfaction? {
    return convertToSatisfaction(
        jsonString = this.message.toString(),
        timetoken = this.timetoken
    )
}

fun PNSignalResult.asTypingStatus(): KusTypingStatus {
    return try {
        // A null parse result also falls back to TYPING_UNKNOWN, so this function never returns
        // null.
        moshi.adapter(KusTypingStatus::class.java).fromJson(this.message.toString())
            ?: KusTypingStatus.TYPING_UNKNOWN
    } catch (e: Exception) {
        KusLog.kusLogError("Exception while converting PNSignalResult asTypingStatus", e)
        KusTypingStatus.TYPING_UNKNOWN
    }
}

fun PNMessageResult.getMessageEvent(): KusPubnubMessageEvent? {
    return try {
        moshi.adapter(KusPubnubMessageEvent::class.java).fromJson(this.message.toString())
    } catch (e: Exception) {
        KusLog.kusLogError("Exception while converting PNMessageResult getMessageEvent", e)
        null
    }
}

fun PNFetchMessagesResult.asMapOfChannelWithTimeToken(customerId: String): Map<String, Long?> {
    val map: HashMap<String, Long?> = hashMapOf()
    this.channels.forEach { (channel, messageItems) ->
        messageItems.forEach { messageItem ->
            try {
                // Only messages that are JSON objects with "eventType" equal to "read" are
                // counted. A non-object message or a missing key throws, and the item is logged at
                // info level and skipped.
                if (messageItem.message.asJsonObject.get("eventType").asString == "read") {
                    // The key is the channel name with indices 3 through 7 removed, so
                    // "abcdefghij" becomes "abcij". A name shorter than 8 characters throws and is
                    // caught. A later read item on the same channel overwrites the earlier
                    // timetoken.
                    map[channel.removeRange(3, 8)] = messageItem.timetoken
                }
            } catch (e: Exception) {
                KusLog.kusLogInfo("Exception while converting PNFetchMessagesResult asMapOfChannelWithTimeToken", e)
            }
        }
    }
    return map
}

fun PNHistoryResult.asListOfClosedConversation(): List<KusConversation> {
    val conversationAdapter = moshi.adapter(KusConversation::class.java)
    // mapNotNull drops entries that fail to parse or that parse to null.
    return this.messages.mapNotNull { message ->
        try {
            conversationAdapter.fromJson(message.entry.toString())
        } catch (e: Exception) {
            KusLog.kusLogInfo("Exception while converting PNHistoryResult asListOfClosedConversation", e)
            null
        }
    }
}

fun PNMessageResult.asKusConversationMergeData(): KusConversationMergeData? {
    return try {
        // Only the data of the merge envelope is returned, which is null when either the envelope
        // or its data is null.
        moshi.adapter(KusConversationMerge::class.java).fromJson(this.message.toString())?.data
    } catch (e: Exception) {
        KusLog.kusLogError("Exception while converting PNMessageResult asKusModel", e)
        null
    }
}
