/*
 * Decodes a session-stats envelope into KusSessionStats and copies the model id and the whole
 * document, as a string, onto the result; any other document type, or a missing data object, is
 * logged and gives null.
 */
package com.dranebex.core.adapters.moshi.chat

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusSessionStats
import com.dranebex.core.utils.log.KusLog
import com.dranebex.core.utils.log.KusRemoteLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

internal class KusSessionStatsJsonAdapter {
  @FromJson
  fun fromJson(
    jsonReader: JsonReader,
    kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>,
    kusSessionStatsAdapter: JsonAdapter<KusSessionStats>,
    jsonObjectAdapter: JsonAdapter<Any>
  ): KusSessionStats? {
    // The snapshot is taken with peekJson so that the envelope decode on the next line can still
    // consume the value.
    val rawJson = jsonObjectAdapter.toJson(jsonReader.peekJson().readJsonValue())
    val sessionStats = kusObjectBaseModelAdapter.fromJson(jsonReader)
    val kusModel = sessionStats?.data
    return if (kusModel != null && kusModel.type == KusModelType.SESSION_STATS) {
      kusSessionStatsAdapter.fromJsonValue(kusModel.attributes)?.apply {
        this.id = kusModel.id
        this.rawJson = rawJson
      }
    } else {
      // kusModel?.type prints as null when the envelope had no data object.
      KusRemoteLog.logError(
          this::class.toString(), " Expected Document type is: session_stats. Returned Document type is: ${kusModel?.type}")
      KusLog.kusLogError("Error in conversion of KusSessionStats object. Expected Document type " +
          "is: session_stats. Returned Document type is: ${kusModel?.type}")
      null
    }
  }
}
