/*
 * Decodes knowledge-base articles in two shapes. The list overload keeps every KB_ARTICLE entry of
 * an array envelope. The single-article overload reads an object envelope or, when that envelope
 * has no data, the plain article JSON. Moshi chooses between the two @FromJson methods by their
 * return type.
 */
package com.dranebex.core.adapters.moshi.kb

import com.dranebex.core.models.KusArrayBaseModel
import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.utils.log.KusLog
import com.dranebex.core.utils.log.KusRemoteLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

internal class KusKbArticleJsonAdapter {
  @FromJson
  fun fromJson(
    jsonReader: JsonReader,
    kusKbArticleAdapter: JsonAdapter<KusKbArticle>,
    kusArrayBaseModelAdapter: JsonAdapter<KusArrayBaseModel>
  ): List<KusKbArticle>? {
    // The document is read once into a value tree, so the envelope is decoded from that tree
    // rather than from the reader. Each article's rawJson receives that same tree, not a
    // serialized string.
    val rawJson = jsonReader.readJsonValue()
    val arrayBaseModel = kusArrayBaseModelAdapter.fromJsonValue(rawJson)
    val kusModels = arrayBaseModel?.data
    return if (kusModels != null) {
      val articles = mutableListOf<KusKbArticle>()
      kusModels.forEach { model ->
        if (model.type == KusModelType.KB_ARTICLE) {
          // An article that fails to convert is logged locally and skipped, and the rest of the
          // list is still returned.
          try {
              kusKbArticleAdapter.fromJsonValue(model.attributes)?.apply {
                  id = model.id
                  this.rawJson = rawJson
              }?.let { kusKbArticle -> articles.add(kusKbArticle) }
          } catch (error: Exception) {
            KusLog.kusLogError("Error in conversion of kb article object", error)
          }
        }
      }
      articles
    } else {
      KusRemoteLog.logError(
          this@KusKbArticleJsonAdapter::class.toString(), "Error in conversion of List of " +
          "KusKbArticle")
      KusLog.kusLogError("Error in conversion of List of KusKbArticle")
      null
    }
  }

  @FromJson
  fun fromJson(
    jsonReader: JsonReader,
    kusKbArticleAdapter: JsonAdapter<KusKbArticle>,
    kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>,
    jsonObjectAdapter: JsonAdapter<Any>
  ): KusKbArticle? {
    val rawJson = jsonObjectAdapter.toJson(jsonReader.peekJson().readJsonValue())
    val kusArticleModel = kusObjectBaseModelAdapter.fromJson(jsonReader)
    val kusModel = kusArticleModel?.data
    // With no data object the payload is treated as a bare article and decoded whole; on this path
    // this adapter sets neither id nor rawJson.
    return if (kusModel == null) {
      kusKbArticleAdapter.fromJson(rawJson)
    } else {
      if (kusModel.type == KusModelType.KB_ARTICLE) {
          // Only the attributes are decoded here, with the envelope's id and the full document
          // string copied onto the article.
          kusKbArticleAdapter.fromJsonValue(kusModel.attributes)?.apply {
          id = kusModel.id
          this.rawJson = rawJson
        }
      } else {
        KusRemoteLog.logError(
            this::class.toString(), "Expected Document type is: article. Returned Document type" +
            " is: ${kusModel.type}")
        KusLog.kusLogError("Error in conversion of KusKbArticle object. Expected Document type is:" +
            " article. Returned Document type is: ${kusModel.type}")
        null
      }
    }
  }
}
