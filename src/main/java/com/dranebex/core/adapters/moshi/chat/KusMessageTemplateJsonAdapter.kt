package com.dranebex.core.adapters.moshi.chat

import com.dranebex.core.models.chat.KusKbDeflectMessageTemplate
import com.dranebex.core.models.chat.KusMessageTemplate
import com.dranebex.core.models.chat.KusMllMessageTemplate
import com.dranebex.core.models.chat.KusQuickReplyMessageTemplate
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

/**
 * Reads a template's attributes into the subclass its templateType names; any other type gives a
 * plain KusMessageTemplate.
 */
internal class KusMessageTemplateJsonAdapter {
    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusMessageTemplateAdapter: JsonAdapter<KusMessageTemplate>,
        kusQuickReplyAdapter: JsonAdapter<KusQuickReplyMessageTemplate>,
        kusMllAdapter: JsonAdapter<KusMllMessageTemplate>,
        kusKbDeflectAdapter: JsonAdapter<KusKbDeflectMessageTemplate>
    ): KusMessageTemplate? {
        // Read as a value tree first, because templateType has to be known before the adapter can
        // be chosen.
        val attributes = jsonReader.readJsonValue()
        // answer_feedback shares the quick-reply shape. A missing or unknown templateType, or
        // attributes that are not a JSON object, take the plain template adapter.
        val adapter = when ((attributes as? Map<*, *>)?.get("templateType")) {
            "quick_replies", "answer_feedback" -> kusQuickReplyAdapter
            "mll" -> kusMllAdapter
            "kb_deflect" -> kusKbDeflectAdapter
            else -> kusMessageTemplateAdapter
        }
        return adapter.fromJsonValue(attributes)
    }
}
