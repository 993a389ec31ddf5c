/*
 * Turns a JSON document whose primary data is a schedule into a KusSchedule, with holidays taken
 * from the document's included entries. The document is read once into a value tree and parsed as
 * KusObjectBaseModel to check the data type. Its attributes and included entries then go to the
 * schedule and holiday adapters that Moshi supplies. Any other type is logged remotely and
 * locally, and yields null.
 */
package com.dranebex.core.adapters.moshi

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.KusSchedule
import com.dranebex.core.models.checkRequiredValuePresence
import com.dranebex.core.utils.log.KusLog
import com.dranebex.core.utils.log.KusRemoteLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import java.io.IOException

internal class KusScheduleJsonAdapter {

    @FromJson
    @Throws(IOException::class)
    fun fromJson(
        jsonReader: JsonReader,
        scheduleAdapter: JsonAdapter<KusSchedule>,
        holidayAdapter: JsonAdapter<KusSchedule.KusHoliday>,
        objectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>
    ): KusSchedule? {
        // Reading into a tree lets the same value be parsed several times and kept as rawJson.
        val jsonObject = jsonReader.readJsonValue()
        val params = objectBaseModelAdapter.fromJsonValue(jsonObject)

        val model = params?.data
        // A null document, null data or any other type all take the logging branch.
        return if (model?.type == KusModelType.SCHEDULE) {
            model.checkRequiredValuePresence(KusSchedule.requiredProperties)

            val returnSchedule: KusSchedule? = scheduleAdapter.fromJsonValue(model.attributes)

            returnSchedule?.id = model.id
            returnSchedule?.rawJson = jsonObject

            params.included?.let { kusModels ->
                val holidays: MutableList<KusSchedule.KusHoliday> = mutableListOf()

                kusModels.forEach {
                    if (it.type == KusModelType.HOLIDAY) {
                        val holiday: KusSchedule.KusHoliday? = holidayAdapter.fromJsonValue(it.attributes)
                        holiday?.let { holidayEntry -> holidays.add(holidayEntry) }
                    }

                    // The same list is assigned again on each pass, so the schedule ends up with
                    // every holiday, while an empty or null included list leaves holidays
                    // untouched.
                    returnSchedule?.holidays = holidays
                }
            }
            returnSchedule
        } else {
            KusRemoteLog.logError(
                KusScheduleJsonAdapter::class.toString(),
                "Expected Document type is: schedules. Returned Document type is: ${model?.type}\""
            )
            KusLog.kusLogError("Error in conversion of Model object. Expected Document type is: schedules. Returned Document type is: ${model?.type}")
            null
        }
    }
}
