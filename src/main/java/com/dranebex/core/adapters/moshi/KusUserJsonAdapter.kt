/*
 * Maps a JSON document whose primary data is of the user type to a KusUser, copying the data id
 * and keeping the whole document tree as rawJson. Other or missing types are logged both remotely
 * and locally, and null is returned.
 */
package com.dranebex.core.adapters.moshi

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.utils.log.KusLog
import com.dranebex.core.utils.log.KusRemoteLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import java.io.IOException

internal class KusUserJsonAdapter {

    @FromJson
    @Throws(IOException::class)
    fun fromJson(
        jsonReader: JsonReader,
        kusUserAdapter: JsonAdapter<KusUser>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>
    ): KusUser? {
        // readJsonValue consumes the whole value into maps, lists and primitives, which is then
        // parsed twice: once for the envelope and once for the attributes.
        val jsonObject = jsonReader.readJsonValue()

        val params = kusObjectBaseModelAdapter.fromJsonValue(jsonObject)
        val model = params?.data

        return if (model?.type == KusModelType.USER) {
            val returnUser: KusUser? = kusUserAdapter.fromJsonValue(model.attributes)
            returnUser?.id = model.id
            returnUser?.rawJson = jsonObject

            returnUser
        } else {
            KusRemoteLog.logError(
                KusUserJsonAdapter::class.toString(),
                "Expected Document type is: user. Returned Document type is: ${model?.type}"
            )

            KusLog.kusLogError(
                "Error in conversion of Model object. Expected Document type is: user. Returned Document type is: ${model?.type}"
            )

            null
        }
    }
}
