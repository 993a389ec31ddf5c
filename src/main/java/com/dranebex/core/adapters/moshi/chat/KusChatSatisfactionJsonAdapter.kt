/*
 * Turns a satisfaction-response document into a KusSatisfaction. The document is first copied as a
 * raw JSON tree and then read into a generic base model. Its primary data must have the
 * satisfaction_response type. The response is built from that data's attributes, and the form from
 * an included satisfaction entry. The conversation id and an optional lock time come from the same
 * primary data.
 */
package com.dranebex.core.adapters.moshi.chat

import com.google.gson.internal.bind.util.ISO8601Utils
import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusCsatForm
import com.dranebex.core.models.chat.KusCsatResponse
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.utils.log.KusLog
import com.dranebex.core.utils.log.KusRemoteLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import java.text.ParsePosition

class KusChatSatisfactionJsonAdapter {
    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusSatisfactionAdapter: JsonAdapter<KusCsatResponse>,
        kusSatisfactionFormAdapter: JsonAdapter<KusCsatForm>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>,
        jsonObjectAdapter: JsonAdapter<Any>
    ): KusSatisfaction? {
        // peekJson reads a copy without moving the real reader, so the base-model adapter below
        // still sees the whole document; the result is a parsed tree, not a string.
        val rawJson = jsonReader.peekJson().readJsonValue()
        val modelObject = kusObjectBaseModelAdapter.fromJson(jsonReader)

        val model = modelObject?.data
        // A missing data block leaves model null, which also fails this check, so it is logged
        // with a null type and returns null.
        if (model?.type != KusModelType.SATISFACTION_RESPONSE) {
            KusRemoteLog.logError(
                KusChatSatisfactionJsonAdapter::class.toString(),
                "Expected Document type is: satisfaction_response. Returned Document type is: ${model?.type}"
            )
            KusLog.kusLogError("Error in conversion of Model object. Expected Document type is: satisfaction_response. Returned Document type is: ${model?.type}")
            return null
        }
        val response = kusSatisfactionAdapter.fromJsonValue(model.attributes)
        var form: KusCsatForm? = null
        // The last included satisfaction form wins
        modelObject?.included
            ?.forEach {
                if (it.type == KusModelType.SATISFACTION) {
                    // Each matching entry overwrites form, and return@forEach only skips to the
                    // next entry, so iteration does not stop here.
                    form = kusSatisfactionFormAdapter.fromJsonValue(it.attributes)
                    form?.id = it.id
                    form?.rawJson = rawJson
                    return@forEach
                }
            }
        val conversationId =
            modelObject?.data?.relationships?.conversation?.data?.id
        // A missing or null lockedAt means the survey is not locked.
        val lockedAt =
            modelObject?.data?.attributes?.get("lockedAt")?.let {
                // The parsed Date is kept as epoch milliseconds, for example
                // "1970-01-01T00:00:01Z" gives 1000; a value that is not ISO 8601 throws out of
                // fromJson uncaught.
                ISO8601Utils.parse(it.toString(), ParsePosition(0)).time
            }
        return KusSatisfaction(
            model.id,
            rawJson,
            response = response,
            form = form,
            conversationId = conversationId,
            lockedAt = lockedAt
        )
    }

}
