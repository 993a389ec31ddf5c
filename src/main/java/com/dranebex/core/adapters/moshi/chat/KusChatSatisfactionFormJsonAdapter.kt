/*
 * Maps a satisfaction form into KusCsatForm with one Moshi @FromJson method, accepting the form
 * either inside a document envelope or flat. The input is read ahead once as a plain value. That
 * value is reused both for the flat fallback and as rawJson, so the reader is never re-read.
 */
package com.dranebex.core.adapters.moshi.chat

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusCsatForm
import com.dranebex.core.utils.log.KusLog
import com.dranebex.core.utils.log.KusRemoteLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

/**
 * Json Adapter to convert json to satisfaction form model.
 */
class KusChatSatisfactionFormJsonAdapter {
    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusSatisfactionAdapter: JsonAdapter<KusCsatForm>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>
    ): KusCsatForm? {
        // Unlike the other adapters, this stores the peeked value itself (maps and lists from
        // readJsonValue), not a re-serialized string.
        val satisfactionFormJsonValue = jsonReader.peekJson().readJsonValue()
        // When the envelope is null or has no data, the peeked value is mapped as a flat form, and
        // this method sets neither id nor rawJson.
        val satisfactionModel =
            kusObjectBaseModelAdapter.fromJson(jsonReader)?.takeIf { it.data != null } ?: return kusSatisfactionAdapter.fromJsonValue(
                satisfactionFormJsonValue
            )

        // Any data type other than SATISFACTION is logged and gives null.
        return if (satisfactionModel.data?.type == KusModelType.SATISFACTION) {
            val satisfactionForm =
                kusSatisfactionAdapter.fromJsonValue(satisfactionModel.data?.attributes)

            satisfactionForm?.apply {
                id = satisfactionModel.data?.id
                rawJson = satisfactionFormJsonValue
            }
            satisfactionForm
        } else {
            KusRemoteLog.logError(
                KusChatSatisfactionFormJsonAdapter::class.toString(),
                "Expected Document type is: satisfaction. Returned Document type is: " + satisfactionModel.data?.type
            )
            KusLog.kusLogError("Error in conversion of Model object. Expected Document type is: satisfaction. Returned Document type is: " + satisfactionModel.data?.type)
            null
        }
    }
}
