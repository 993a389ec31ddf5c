/*
 * Builds a KusAssistant from a document envelope with data, relationships and included entries,
 * via a Moshi @FromJson method that receives delegate adapters for each nested type. The whole
 * input is first captured as a raw JSON string, and then the same tokens are parsed as a
 * KusObjectBaseModel envelope. The primary data's attributes become the assistant, and its id,
 * dialog and node come from the envelope. Included chat messages and templates are gathered in one
 * pass and joined afterwards by template id. Any other primary type is logged both locally and
 * remotely and gives null.
 */
package com.dranebex.core.adapters.moshi.chat

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusAssistant
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusMessageTemplate
import com.dranebex.core.utils.log.KusLog
import com.dranebex.core.utils.log.KusRemoteLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

/**
 * Json Adapter to convert json to assistant model.
 */
class KusAssistantJsonAdapter {
    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusAssistantAdapter: JsonAdapter<KusAssistant>,
        kusChatMessageAdapter: JsonAdapter<KusChatMessage>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>,
        kusMessageTemplateAdapter: JsonAdapter<KusMessageTemplate>,
        jsonObjectAdapter: JsonAdapter<Any>
    ): KusAssistant? {
        // peekJson reads ahead without consuming the reader, so the next line can still parse the
        // same document from the start.
        val rawJson = jsonObjectAdapter.toJson(jsonReader.peekJson().readJsonValue())
        val assistantDocument = kusObjectBaseModelAdapter.fromJson(jsonReader)

        val assistantDoc = assistantDocument?.data

        // A null envelope or null data also fails this check and falls into the error branch.
        return if (assistantDoc?.type == KusModelType.ASSISTANT) {
            val kusAssistant = kusAssistantAdapter.fromJsonValue(assistantDoc.attributes)

            kusAssistant?.apply {
                id = assistantDoc.id
                this.rawJson = rawJson
                // A missing dialog or node relationship becomes an empty string, not null.
                dialog = assistantDoc.relationships?.dialog?.data?.id ?: ""
                node = assistantDoc.relationships?.node?.data?.id ?: ""

                // Messages keep their template id until every included entry has been read,
                // because a template may come after the message that points to it.
                val messagesWithTemplateId = mutableListOf<Pair<KusChatMessage, String?>>()
                // Keys are nullable, so a message without a template id looks up null and finds no
                // template.
                val idToTemplateObject = mutableMapOf<String?, KusMessageTemplate?>()
                assistantDocument?.included?.forEach {
                    when (it.type) {
                        KusModelType.CHAT_MESSAGE -> {
                            // A message whose attributes map to null is dropped.
                            kusChatMessageAdapter.fromJsonValue(it.attributes)?.let { msg ->
                                messagesWithTemplateId += msg to it.relationships?.template?.data?.id
                            }
                        }

                        KusModelType.TEMPLATE -> {
                            kusMessageTemplateAdapter.fromJsonValue(it.attributes)
                                ?.also { msgTemplate ->
                                    msgTemplate.id = it.id
                                }?.also { msgTemplate ->
                                    idToTemplateObject += it.id to msgTemplate
                                }
                        }

                        else -> {}
                    }
                }

                // For example, included [message A → template T1, template T1] gives messages [A]
                // with A.template set to T1. An id missing from included leaves a null template,
                // and a null included gives an empty list.
                messages =
                    messagesWithTemplateId.map { (message, templateId) ->
                        message.also { it.template = idToTemplateObject[templateId] }
                    }
            }
        } else {
            KusRemoteLog.logError(
                KusAssistantJsonAdapter::class.toString(),
                "Expected Document type is: assistant. Returned Document type is: " + assistantDoc?.type + "\""
            )
            KusLog.kusLogError("Error in conversion of KusAssistant object. Expected Document type is: assistant. Returned Document type is: " + assistantDoc?.type)
            null
        }
    }
}
