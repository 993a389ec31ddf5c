package com.dranebex.core.models

import com.google.gson.internal.bind.util.ISO8601Utils
import java.io.Serializable
import java.text.ParsePosition
import java.util.Calendar
import java.util.TimeZone

enum class KusChatAvailability { KUS_ONLINE, KUS_OFFLINE, KUS_NONE }

/**
 * The screen the SDK opens first.
 */
enum class KusPreferredView { DEFAULT, KB_ONLY }

/**
 * A message that starts a new conversation.
 */
data class KusInitialMessage(val body: String) : Serializable

/**
 * The team's business hours: for each weekday (0 = Sunday) a list of [start, end] minute ranges in
 * the schedule's time zone, plus holidays on which the team is away.
 */
class KusSchedule {
    var id: String? = null
    @Transient
    var rawJson: Any? = null
    var name: String? = null
    var timezone: String? = null
    var hours: Map<String, List<List<Int>>>? = null
    @Transient
    var holidays: List<KusHoliday>? = null

    class KusHoliday {
        var name: String? = null
        var startDate: String? = null
        var endDate: String? = null
        var enabled: Boolean = true
    }

    fun isOpenAt(millis: Long): Boolean {
        // A missing holiday date reads as Long.MIN_VALUE, so a holiday without an end date never
        // covers a real time. Both ends of a holiday are inclusive.
        val onHoliday = holidays.orEmpty().any { holiday ->
            holiday.enabled && millis in parseDate(holiday.startDate)..parseDate(holiday.endDate)
        }
        // A time zone ID that Java does not know falls back to GMT.
        val time = Calendar.getInstance(TimeZone.getTimeZone(timezone ?: "UTC")).apply { timeInMillis = millis }
        val minute = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE)
        // DAY_OF_WEEK is 1 for Sunday, so the keys run from "0" (Sunday) to "6". A day without a
        // key is closed.
        val ranges = hours?.get((time.get(Calendar.DAY_OF_WEEK) - 1).toString()).orEmpty()
        // Range ends are exclusive: [540, 1020] is open from 09:00 until 16:59. Ranges that do not
        // hold exactly two values are ignored.
        return !onHoliday && ranges.any { it.size == 2 && minute >= it[0] && minute < it[1] }
    }

    private fun parseDate(date: String?): Long =
        date?.let { ISO8601Utils.parse(it, ParsePosition(0)).time } ?: Long.MIN_VALUE

    companion object {
        val requiredProperties = listOf("hours", "timezone")
    }
}

class KusSettingsVersion

class KusTrackingToken {
    var id: String? = null
    @Transient
    var rawJson: Any? = null
    var customerId: String? = null
    var token: String? = null
    var verified: Boolean? = null
}
