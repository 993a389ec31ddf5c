/*
 * Reads and writes KusPubnubMessageEvent objects as JSON through Moshi, using a single nullable
 * adapter for KusPubnubMessageEventType to handle both fields. fromJson walks the object and
 * matches each key by its index in the options list, skipping keys it does not know. toJson writes
 * both keys on every call and leaves each value to the shared type adapter.
 */
package com.dranebex.core.models.pubnub

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

public class KusPubnubMessageEventJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusPubnubMessageEvent>() {
  /**
   * The index order here, with "name" at 0 and "eventType" at 1, must match the branches of the
   * when in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "eventType")

  /**
   * One adapter serves both fields because both fields have the same nullable type.
   */
  private val nullableKusPubnubMessageEventTypeAdapter:
      JsonAdapter<KusPubnubMessageEventType?> = moshi.adapter(KusPubnubMessageEventType::class.java,
      emptySet(), "name")

  public override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("KusPubnubMessageEvent").append(')') }

  public override fun fromJson(reader: JsonReader): KusPubnubMessageEvent {
    var name: KusPubnubMessageEventType? = null
    var eventType: KusPubnubMessageEventType? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the index of a matching option, or -1 for any other key.
      when (reader.selectName(options)) {
        0 ->
            name = nullableKusPubnubMessageEventTypeAdapter.fromJson(reader)
        1 ->
            eventType = nullableKusPubnubMessageEventTypeAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A missing key leaves its field null, so an empty object yields an event with both fields
    // null.
    return KusPubnubMessageEvent(
        name = name,
        eventType = eventType
    )
  }

  public override fun toJson(writer: JsonWriter, value: KusPubnubMessageEvent?) {
    // A null value is rejected, so callers must wrap this adapter with nullSafe to write nullable
    // values.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    nullableKusPubnubMessageEventTypeAdapter.toJson(writer, value.name)
    writer.name("eventType")
    nullableKusPubnubMessageEventTypeAdapter.toJson(writer, value.eventType)
    writer.endObject()
  }
}
