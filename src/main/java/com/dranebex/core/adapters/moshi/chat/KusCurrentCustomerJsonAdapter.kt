/*
 * Builds the current customer from a customer document. The reader is consumed once into a raw
 * tree, and that tree is reused for the typed base model, the customer's attributes and the stored
 * rawJson. Custom attributes are pulled from the raw tree's data.attributes.custom map.
 * constructCustomAttribute types each one by its runtime value. Any failure while building the
 * customer is logged and yields null.
 */
package com.dranebex.core.adapters.moshi.chat

import com.google.gson.internal.bind.util.ISO8601Utils
import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusCurrentCustomer
import com.dranebex.core.models.chat.KusCustomAttribute
import com.dranebex.core.models.chat.KusCustomAttributeType
import com.dranebex.core.utils.log.KusLog
import com.dranebex.core.utils.log.KusRemoteLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import java.text.ParsePosition

class KusCurrentCustomerJsonAdapter {
    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusCurrentCustomerAdapter: JsonAdapter<KusCurrentCustomer>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>
    ): KusCurrentCustomer? {
        // Reading the whole value here, rather than peeking, means the reader is fully consumed
        // and the tree is the only source for everything below.
        val rawJson = jsonReader.readJsonValue()
        val modelObject = kusObjectBaseModelAdapter.fromJsonValue(rawJson)
        val model = modelObject?.data
        // A missing data block makes model null, which takes the else branch and logs a null type.
        if (model?.type == KusModelType.CUSTOMER) {
            try {
                val customer = kusCurrentCustomerAdapter.fromJsonValue(model.attributes)
                customer?.id = model.id
                customer?.rawJson = rawJson
                customer?.createdBy = model.relationships?.createdBy?.data?.id
                customer?.lastMessageUnrespondedTo = model.relationships?.lastMessageUnrespondedTo?.data?.id

                // Custom attributes are read from the raw JSON, as they are not part of the typed model
                val attributes = (rawJson as Map<String, Map<*, *>>)["data"]?.get("attributes") as Map<*, *>
                val custom = attributes["custom"] as Map<String, Any>?
                custom?.forEach { entry -> customer?.customAttributes?.add(constructCustomAttribute(entry)) }
                return customer
            } catch (e: Exception) {
                KusRemoteLog.logError(
                    KusCurrentCustomerJsonAdapter::class.toString(),
                    "Error in conversion of current customer object",
                    e
                )
                KusLog.kusLogError("Error in conversion of current customer object", e)
                return null
            }
        } else {
            KusRemoteLog.logError(
                KusCurrentCustomerJsonAdapter::class.toString(),
                "Expected Document type is: current customer. Returned Document type is: ${model?.type}"
            )
            KusLog.kusLogError("Error in conversion of Model object. Expected Document type is: current customer. Returned Document type is: ${model?.type}")
            return null
        }
    }

    /**
     * Picks the attribute type from the runtime class of the JSON value, checking String, Double
     * and Boolean in that order.
     */
    private fun constructCustomAttribute(
        entry: Map.Entry<String, Any>
    ): KusCustomAttribute {
        return when {
            // A string is tried as an ISO 8601 date first, so "2021-05-01T00:00:00Z" becomes a
            // Date holding epoch millis, while "gold" fails to parse and falls back to String.
            entry.value is String -> try {
                val dateValue =
                    ISO8601Utils.parse(entry.value as String, ParsePosition(0)).time
                KusCustomAttribute(entry.key, KusCustomAttributeType.Date, dateValue)
            } catch (e: Exception) {
                KusCustomAttribute(entry.key, KusCustomAttributeType.String, entry.value as String)
            }
            // Moshi's readJsonValue returns every JSON number as Double, so an integer such as 3
            // arrives here as 3.0.
            entry.value is Double -> KusCustomAttribute(
                entry.key,
                KusCustomAttributeType.Double,
                entry.value as Double
            )
            entry.value is Boolean ->
                KusCustomAttribute(entry.key, KusCustomAttributeType.Bool, entry.value as Boolean)
            else -> KusCustomAttribute(entry.key, KusCustomAttributeType.Undefined, entry.value)
        }
    }
}
