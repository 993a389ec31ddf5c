/*
 * Turns a response envelope into a KusMessagePage. fromJson snapshots the whole document as a
 * string, decodes the envelope, and passes each chat-message entry to convertToChatMessage. That
 * method copies ids and relationship ids onto the decoded message and resolves its template from
 * the included list through convertToTemplate. Every message of the page shares the same snapshot
 * string. A failure on one message is logged and drops only that message, while a missing data
 * array gives null instead of a page.
 */
package com.dranebex.core.adapters.moshi.chat

import com.dranebex.core.models.KusArrayBaseModel
import com.dranebex.core.models.KusModel
import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusKbDeflectMessageTemplate
import com.dranebex.core.models.chat.KusMessagePage
import com.dranebex.core.models.chat.KusMessageTemplate
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.utils.log.KusLog
import com.dranebex.core.utils.log.KusRemoteLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

internal class KusMessagePageJsonAdapter {
  @FromJson
  fun fromJson(
    jsonReader: JsonReader,
    kusChatMessageAdapter: JsonAdapter<KusChatMessage>,
    kusArrayBaseModelAdapter: JsonAdapter<KusArrayBaseModel>,
    jsonObjectAdapter: JsonAdapter<Any>,
    kusMessageTemplateAdapter: JsonAdapter<KusMessageTemplate>,
    kusArticleAdapter: JsonAdapter<KusKbArticle>
  ): KusMessagePage? {
      // peekJson reads a copy of the upcoming value without advancing the reader, so the envelope
      // decode below still sees the same document. Reading it directly here would consume it
      // first.
      val rawJson = jsonObjectAdapter.toJson(jsonReader
          .peekJson()
          .readJsonValue())
          val arrayBaseModel = kusArrayBaseModelAdapter.fromJson(jsonReader)
          val kusModels = arrayBaseModel?.data
          // Entries of any other type are skipped, so an empty or message-free data array gives an
          // empty page, not null.
          val kusMessageList = if (kusModels != null) {
              val kusChatMessage = mutableListOf<KusChatMessage>()
              kusModels.forEach { model ->
                  if (model.type == KusModelType.CHAT_MESSAGE) {
                      // The catch also covers convertToTemplate, so a template that throws
                      // discards the whole message, not just its template.
                      try {
                          convertToChatMessage(
                              model,
                              arrayBaseModel.included,
                              kusChatMessageAdapter,
                              kusMessageTemplateAdapter,
                              kusArticleAdapter,
                              rawJson
                          )?.let { kusChatMessage.add(it) }
                      } catch (error: Exception) {
                          KusRemoteLog.logError(this::class.toString(), "Error in conversion " +
                              "of chat message object", error)
                          KusLog.kusLogError("Error in conversion of chat message object", error)
                      }
                  }
              }
              KusMessagePage(kusChatMessage)
          } else {
              KusRemoteLog.logError(
                  this@KusMessagePageJsonAdapter::class.toString(), "Error in conversion of List of KusChatMessage")
              KusLog.kusLogError("Error in conversion of List of KusChatMessage")
              null
          }
          return kusMessageList
    }

  private fun convertToChatMessage(
    kusModel: KusModel,
    included: List<KusModel>?,
    kusChatMessageAdapter: JsonAdapter<KusChatMessage>,
    kusMessageTemplateAdapter: JsonAdapter<KusMessageTemplate>,
    kusArticleAdapter: JsonAdapter<KusKbArticle>,
    rawJson: String
  ): KusChatMessage? {
    val kusChatMessage =
      kusChatMessageAdapter.fromJsonValue(kusModel.attributes)?.apply {
        id = kusModel.id
        this.rawJson = rawJson
        this.sentById = kusModel.relationships?.sentBy?.data?.id
        // attachmentIds is only assigned when the attachments relationship is present; otherwise
        // it keeps whatever the decoded message already held.
        kusModel.relationships?.attachments?.let { attachments ->
          this.attachmentIds = attachments.data.map { attachment -> attachment.id }
        }

            // The template relationship carries only an id. Its body is looked up among included
            // models of type TEMPLATE with that id, taking the first match; a null included list
            // or no match leaves template unset.
            kusModel.relationships?.template?.data?.id?.let { id ->
                val kusModels = included?.filter { model ->
                    model.type == KusModelType.TEMPLATE && model.id == id
                }
                kusModels?.firstOrNull()?.let { model ->
                    this.template = convertToTemplate(
                        model,
                        kusMessageTemplateAdapter,
                        kusArticleAdapter,
                        included
                    )
                }
            }
    }
      return kusChatMessage
  }

  private fun convertToTemplate(
    kusModel: KusModel,
    kusMessageTemplateAdapter: JsonAdapter<KusMessageTemplate>,
    kusArticleAdapter: JsonAdapter<KusKbArticle>,
    included: List<KusModel>
  ): KusMessageTemplate? {
    val kusMessageTemplate =
      kusMessageTemplateAdapter.fromJsonValue(kusModel.attributes)?.apply { id = kusModel.id }
    // A deflect template receives every KB_ARTICLE model in included. Articles whose attributes
    // decode to null are dropped by mapNotNull, and each kept one gets its model id.
    if (kusMessageTemplate is KusKbDeflectMessageTemplate) {
      val articles =
        included.filter { model -> model.type == KusModelType.KB_ARTICLE }.mapNotNull { model ->
          kusArticleAdapter.fromJsonValue(model.attributes)?.apply { id = model.id }
        }

          kusMessageTemplate.articles = articles
      }
      return kusMessageTemplate
  }
}
