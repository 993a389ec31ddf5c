/*
 * Decodes the knowledge-base configuration from the attributes of an object envelope. It returns
 * null without logging when data is missing or its type is not KNOWLEDGE_BASE, and unlike the
 * other adapters it sets no id or rawJson.
 */
package com.dranebex.core.adapters.moshi.kb

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.kb.KusKnowledgeBaseConfig
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

internal class KusKnowledgeBaseJsonAdapter {
  @FromJson
  fun fromJson(
    jsonReader: JsonReader,
    kusKnowledgeBaseConfigJsonAdapter: JsonAdapter<KusKnowledgeBaseConfig>,
    kusBaseModelAdapter: JsonAdapter<KusObjectBaseModel>
  ): KusKnowledgeBaseConfig? {
    val kusConfigObjectModel = kusBaseModelAdapter.fromJsonValue(jsonReader.readJsonValue())
    val kusModel = kusConfigObjectModel?.data
    return if (kusModel?.type == KusModelType.KNOWLEDGE_BASE) {
      kusKnowledgeBaseConfigJsonAdapter.fromJsonValue(kusModel.attributes)
    } else {
        null
    }
  }
}
