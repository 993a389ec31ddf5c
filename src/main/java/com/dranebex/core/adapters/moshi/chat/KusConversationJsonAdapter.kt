/*
 * Turns chat_session documents into KusConversation objects, either a list from an array document
 * or a single conversation from an object document. Both paths work the same way. They first
 * serialise a peeked copy of the document to a JSON string, then read the reader into a generic
 * base model. Finally they map each chat_session entry's attributes into a conversation and fill
 * in the id and relationship ids from the entry.
 */
package com.dranebex.core.adapters.moshi.chat

import com.dranebex.core.models.KusArrayBaseModel
import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.utils.log.KusLog
import com.dranebex.core.utils.log.KusRemoteLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

class KusConversationJsonAdapter {

    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusConversationAdapter: JsonAdapter<KusConversation>,
        kusArrayBaseModelAdapter: JsonAdapter<KusArrayBaseModel>,
        jsonObjectAdapter: JsonAdapter<Any>,
    ): List<KusConversation>? {
        // Every conversation in the resulting list gets this same whole-document string as
        // rawJson, not just its own entry.
        val jsonConversation = jsonObjectAdapter.toJson(jsonReader.peekJson().readJsonValue())
        val modelObject = kusArrayBaseModelAdapter.fromJson(jsonReader)
        modelObject?.data?.let { modelList ->
            val list = arrayListOf<KusConversation>()
            for (model in modelList) {
                // Entries of any other type are dropped without logging.
                if (model.type == KusModelType.CHAT_SESSION) {
                    // Failures are caught per entry, so one malformed conversation is logged and
                    // skipped while the rest are still returned.
                    try {
                        val conversation = kusConversationAdapter.fromJsonValue(model.attributes)
                        conversation?.id = model.id
                        conversation?.mergedTo = model.relationships?.mergedTo?.data?.id
                        conversation?.brandId = model.relationships?.brand?.data?.id
                        conversation?.rawJson = jsonConversation
                        conversation?.let { list.add(it) }
                    } catch (e: Exception) {
                        KusRemoteLog.logError(
                            KusConversationJsonAdapter::class.toString(),
                            "Error in conversion of conversation object",
                            e
                        )
                        KusLog.kusLogError("Error in conversion of conversation object", e)
                    }
                }
            }
            // An array with no chat_session entries yields an empty list rather than null; only a
            // missing data array reaches the null path below.
            return list
        } ?: run {
            KusRemoteLog.logError(
                KusConversationJsonAdapter::class.toString(),
                "Error in conversion of List<KusConversation>"
            )
            KusLog.kusLogError("Error in conversion of List<KusConversation>")
            return null
        }
    }

    @FromJson
    fun conversationFromJson(
        jsonReader: JsonReader,
        kusConversationAdapter: JsonAdapter<KusConversation>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>,
        jsonObjectAdapter: JsonAdapter<Any>,
    ): KusConversation? {
        val jsonConversation = jsonObjectAdapter.toJson(jsonReader.peekJson().readJsonValue())
        val modelObject = kusObjectBaseModelAdapter.fromJson(jsonReader)
        modelObject?.data?.let { model ->
            if (model.type == KusModelType.CHAT_SESSION) {
                // Unlike the list path, brandId is not filled here, only id, mergedTo and rawJson.
                val conversation = kusConversationAdapter.fromJsonValue(model.attributes)
                conversation?.id = model.id
                conversation?.mergedTo = model.relationships?.mergedTo?.data?.id
                conversation?.rawJson = jsonConversation
                return conversation
            } else {
                KusRemoteLog.logError(
                    KusConversationJsonAdapter::class.toString(),
                    "Expected Document type is: chat_session. Returned Document type is: ${model.type}"
                )
                KusLog.kusLogError("Error in conversion of Model object. Expected Document type is: chat_session. Returned Document type is: ${model.type}")
                return null
            }
        } ?: return kusConversationAdapter.fromJson(jsonConversation)
    }
}
