/*
 * Maps a JSON document whose primary data is of the settings-version type to a KusSettingsVersion
 * by parsing only its attributes, and logs any other or missing type and returns null.
 */
package com.dranebex.core.adapters.moshi

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.KusSettingsVersion
import com.dranebex.core.utils.log.KusLog
import com.dranebex.core.utils.log.KusRemoteLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import java.io.IOException

internal class KusSettingsVersionJsonAdapter {
    @FromJson
    @Throws(IOException::class)
    fun fromJson(
        jsonReader: JsonReader,
        kusSettingsVersionAdapter: JsonAdapter<KusSettingsVersion>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>
    ): KusSettingsVersion? {
        // The document is read into a value tree first so the base-model adapter can inspect its
        // type before the attributes are parsed.
        val jsonObject = jsonReader.readJsonValue()
        val params = kusObjectBaseModelAdapter.fromJsonValue(jsonObject)

        return when (params?.data?.type) {
            // Unlike the other adapters here, no id or rawJson is copied onto the result.
            KusModelType.SETTINGS_VERSION -> kusSettingsVersionAdapter.fromJsonValue(params.data.attributes)

            else -> {
                KusRemoteLog.logError(
                    KusPubnubAuthJsonAdapter::class.toString(),
                    "Expected Document type is: PUBNUB_AUTH_V2. Returned Document type is: ${params?.data?.type}"
                )
                KusLog.kusLogError("Error in conversion of Model object. Expected Document type is: PUBNUB_AUTH_V2. Returned Document type is: ${params?.data?.type}")
                null
            }
        }
    }
}
