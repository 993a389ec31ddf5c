/*
 * Maps a JSON document whose primary data is a tracking token to a KusTrackingToken, filling in
 * the id, the raw document tree and the related customer's id. Any other or missing type is logged
 * both remotely and locally and yields null.
 */
package com.dranebex.core.adapters.moshi

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.KusTrackingToken
import com.dranebex.core.utils.log.KusLog
import com.dranebex.core.utils.log.KusRemoteLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import java.io.IOException

internal class KusTrackingTokenJsonAdapter {

    @FromJson
    @Throws(IOException::class)
    fun fromJson(
        jsonReader: JsonReader,
        kusTrackingTokenAdapter: JsonAdapter<KusTrackingToken>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>
    ): KusTrackingToken? {
        val jsonObject = jsonReader.readJsonValue()
        val params = kusObjectBaseModelAdapter.fromJsonValue(jsonObject)
        val model = params?.data
        return if (model?.type == KusModelType.TRACKING_TOKEN) {
            // Attributes go through the Moshi-supplied delegate adapter, and if it returns null
            // the assignments below are skipped and null is returned.
            val returnModel = kusTrackingTokenAdapter.fromJsonValue(model.attributes)
            returnModel?.id = model.id
            returnModel?.rawJson = jsonObject
            // The customer id comes from the relationships block and stays null if any link in
            // that chain is missing.
            returnModel?.customerId = model.relationships?.customer?.data?.id
            return returnModel
        } else {
            KusRemoteLog.logError(
                KusTrackingTokenJsonAdapter::class.toString(),
                "Expected Document type is: tracking_token. Returned Document type is: ${model?.type}"
            )
            KusLog.kusLogError("Error in conversion of Model object. Expected Document type is: tracking_token. Returned Document type is: ${model?.type}")
            null
        }
    }
}
