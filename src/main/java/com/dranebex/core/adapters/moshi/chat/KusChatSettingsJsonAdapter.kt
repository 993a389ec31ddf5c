package com.dranebex.core.adapters.moshi.chat

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusChatSettings
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

/**
 * Unwraps a chat settings document from its data/attributes envelope.
 */
internal class KusChatSettingsJsonAdapter {
    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusChatSettingsAdapter: JsonAdapter<KusChatSettings>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>
    ): KusChatSettings? {
        // The document is read as a value tree once, so the envelope and the attributes can be
        // parsed by separate adapters. A null document gives a null model, which falls to the
        // error below.
        val model = kusObjectBaseModelAdapter.fromJsonValue(jsonReader.readJsonValue())?.data
        return if (model?.type == KusModelType.CHAT_SETTINGS) {
            // id sits outside attributes, so it is copied on.
            kusChatSettingsAdapter.fromJsonValue(model.attributes)?.apply { id = model.id }
        } else {
            KusLog.kusLogError("Error in conversion of Model object. Expected Document type is: chat_settings. Returned Document type is: ${model?.type}")
            null
        }
    }
}
