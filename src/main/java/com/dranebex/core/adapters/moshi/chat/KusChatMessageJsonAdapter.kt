/*
 * Offers three Moshi @FromJson conversions: a message array document, a single message document
 * and a single attachment document. Each one first captures the whole input as raw JSON through
 * peekJson, then parses the envelope. Both message paths share convertToChatMessage. It maps the
 * attributes, copies id, sender and attachment ids from relationships, and resolves the template
 * from included through convertToTemplate. A wrong document type is logged and becomes null. In
 * the array path such elements, and any element whose conversion throws, are dropped so the rest
 * still convert.
 */
package com.dranebex.core.adapters.moshi.chat

import com.dranebex.core.models.KusArrayBaseModel
import com.dranebex.core.models.KusModel
import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusKbDeflectMessageTemplate
import com.dranebex.core.models.chat.KusMessageTemplate
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.utils.log.KusLog
import com.dranebex.core.utils.log.KusRemoteLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

class KusChatMessageJsonAdapter {
    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusChatMessageAdapter: JsonAdapter<KusChatMessage>,
        kusArrayBaseModelAdapter: JsonAdapter<KusArrayBaseModel>,
        jsonObjectAdapter: JsonAdapter<Any>,
        kusMessageTemplateAdapter: JsonAdapter<KusMessageTemplate>,
        kusArticleAdapter: JsonAdapter<KusKbArticle>
    ): List<KusChatMessage>? {
        // Every message built from this array gets the same rawJson, which is the whole array
        // document and not its own element.
        val rawArrayJson = jsonObjectAdapter.toJson(jsonReader.peekJson().readJsonValue())
        val msgArrayDocument = kusArrayBaseModelAdapter.fromJson(jsonReader)
        val msgArray = msgArrayDocument?.data
        return msgArray?.let {
            // Elements of any other type map to null and are removed. The result can be shorter
            // than data, or empty if none of them is a chat message.
            msgArray.mapNotNull { document ->
                return@mapNotNull if (document.type == KusModelType.CHAT_MESSAGE) {
                    // An exception while converting one element is confined to that element.
                    try {
                        convertToChatMessage(
                            document,
                            msgArrayDocument?.included,
                            kusChatMessageAdapter,
                            kusMessageTemplateAdapter,
                            kusArticleAdapter,
                            rawArrayJson,
                        )
                    } catch (e: java.lang.Exception) {
                        KusRemoteLog.logError(
                            KusChatMessageJsonAdapter::class.toString(),
                            "Error in conversion of List of KusChatMessage",
                            e
                        )
                        KusLog.kusLogError("Error in conversion of chat message object", e)
                        null
                    }
                } else null
            }
        } ?: run {
            // Reached when the envelope or its data is null. The whole result is then null, which
            // differs from an empty list.
            KusRemoteLog.logError(
                KusChatMessageJsonAdapter::class.toString(),
                "Error in conversion of List of KusChatMessage",
            )
            KusLog.kusLogError("Error in conversion of List of KusChatMessage")
            null
        }
    }

    @FromJson
    fun messageFromJson(
        jsonReader: JsonReader,
        kusChatMessageAdapter: JsonAdapter<KusChatMessage>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>,
        jsonObjectAdapter: JsonAdapter<Any>,
        kusMessageTemplateAdapter: JsonAdapter<KusMessageTemplate>,
        kusArticleAdapter: JsonAdapter<KusKbArticle>
    ): KusChatMessage? {
        val rawMessageJson = jsonObjectAdapter.toJson(jsonReader.peekJson().readJsonValue())
        val msg = kusObjectBaseModelAdapter.fromJson(jsonReader)
        // With no envelope data, the raw JSON is parsed directly as a flat KusChatMessage, so
        // un-enveloped messages are also accepted.
        val msgDoc = msg?.data ?: return kusChatMessageAdapter.fromJson(rawMessageJson)

        return if (msgDoc.type == KusModelType.CHAT_MESSAGE) {
            convertToChatMessage(
                msgDoc,
                msg.included,
                kusChatMessageAdapter,
                kusMessageTemplateAdapter,
                kusArticleAdapter,
                rawMessageJson
            )
        } else if (msgDoc.type == KusModelType.SATISFACTION_RESPONSE) {
            // Satisfaction responses arriving here are returned as null without a remote error
            // report.
            KusLog.kusLogDebug("Skipping conversion of satisfaction response json in ChatMessageJsonAdapter")
            null
        } else {
            KusRemoteLog.logError(
                KusChatMessageJsonAdapter::class.toString(),
                "Expected Document type is: chat_message. Returned Document type is: " + msgDoc.type
            )
            KusLog.kusLogError("Error in conversion of KusChatMessage object. Expected Document type is: chat_message. Returned Document type is: " + msgDoc.type)
            null
        }
    }

    /**
     * Returns null only when the attributes fail to map. The template lookup needs a non-null
     * message, so it runs only after id, rawJson, sender and attachments are set.
     */
    private fun convertToChatMessage(
        msgDoc: KusModel,
        included: List<KusModel>?,
        chatMessageAdapter: JsonAdapter<KusChatMessage>,
        messageTemplateAdapter: JsonAdapter<KusMessageTemplate>,
        articleAdapter: JsonAdapter<KusKbArticle>,
        rawMsgJson: String
    ): KusChatMessage? {
        val chatMsg = chatMessageAdapter.fromJsonValue(msgDoc.attributes)?.also {
            it.id = msgDoc.id
            it.rawJson = rawMsgJson
            it.sentById = msgDoc.relationships?.sentBy?.data?.id

            // attachmentIds is assigned only when the attachments relationship has data. Otherwise
            // the model keeps its own default.
            msgDoc.relationships?.attachments?.data?.map { kusChatAttachmentDocReference ->
                kusChatAttachmentDocReference.id
            }?.also { attachmentIds ->
                it.attachmentIds = attachmentIds
            }
        }

        if (chatMsg != null) {
            // The first included entry of type TEMPLATE with a matching id is used. If none
            // matches, the template stays unset.
            msgDoc.relationships?.template?.data?.id?.let { templateId ->
                included?.find {
                    it.type == KusModelType.TEMPLATE && it.id == templateId
                }?.also {
                    chatMsg.template = convertToTemplate(
                        it,
                        messageTemplateAdapter,
                        articleAdapter,
                        included
                    )
                }
            }
        }
        return chatMsg
    }

    /**
     * Maps a template document and copies its id. The lookup against included happens only for KB
     * deflect templates.
     */
    private fun convertToTemplate(
        document: KusModel,
        messageTemplateAdapter: JsonAdapter<KusMessageTemplate>,
        articleAdapter: JsonAdapter<KusKbArticle>,
        included: List<KusModel>
    ): KusMessageTemplate? = messageTemplateAdapter.fromJsonValue(document.attributes)
        ?.also { template ->
            template.id = document.id

            // Every KB_ARTICLE in included is attached, not only the ones this template refers to.
            // For example, an included list with two articles gives this template both of them.
            // Articles whose attributes do not map are skipped.
            if (template is KusKbDeflectMessageTemplate) {
                included
                    .filter { it.type == KusModelType.KB_ARTICLE }
                    .mapNotNull { articleDoc ->
                        articleAdapter.fromJsonValue(articleDoc.attributes)
                            ?.also { it.id = articleDoc.id }
                    }.also {
                        template.articles = it
                    }
            }
        }

    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusChatAttachmentAdapter: JsonAdapter<KusChatAttachment>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>,
        jsonObjectAdapter: JsonAdapter<Any>
    ): KusChatAttachment? {
        val rawAttachmentJson = jsonObjectAdapter.toJson(jsonReader.peekJson().readJsonValue())
        val attachment = kusObjectBaseModelAdapter.fromJson(jsonReader)
        val attachmentDoc = attachment?.data

        // A null envelope or null data fails this check and is logged like a wrong type.
        return if (attachmentDoc?.type == KusModelType.ATTACHMENT) {
            val chatAttachment =
                kusChatAttachmentAdapter.fromJsonValue(attachmentDoc.attributes)?.apply {
                    id = attachmentDoc.id
                    rawJson = rawAttachmentJson
                    // link falls back to an empty string when the document has no related link.
                    link = attachmentDoc.links?.related ?: ""
                }
            chatAttachment
        } else {
            KusRemoteLog.logError(
                KusChatMessageJsonAdapter::class.toString(),
                "Expected Document type is: attachment. Returned Document type is: " + attachmentDoc?.type
            )
            KusLog.kusLogError(
                "Error in conversion of KusChatAttachment object. Expected Document type is: attachment. Returned Document type is: " + attachmentDoc?.type
            )
            null
        }
    }
}
