package com.dranebex.core.adapters.moshi

import com.dranebex.core.models.KusModelType
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader

/**
 * Reads a resource type by any of its JSON names. A type this SDK does not know reads as null, so
 * the adapters log the document as one of the wrong type instead of throwing.
 */
internal class KusModelTypeJsonAdapter {
    @FromJson
    fun fromJson(jsonReader: JsonReader): KusModelType? {
        // A JSON null is consumed and read as null, because nextString would throw on it.
        if (jsonReader.peek() == JsonReader.Token.NULL) return jsonReader.nextNull()
        return KusModelType.fromJsonName(jsonReader.nextString())
    }
}
