package com.gardevio.imonit.ui.model

import java.time.LocalDate
import java.time.YearMonth
import kotlin.math.min
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * A repeating rule, stored as a `recurrence` JSON object. Frequency-only, with no skip rules.
 */
data class Recurrence(
    val freq: String, // "daily" | "weekly" | "monthly"; anything else advances like daily
    val weekdays: List<Int> = emptyList(), // ISO 1..7, weekly only. Empty = same weekday as anchor.
    val monthDay: Int? = null, // 1..31, monthly only. Empty = same day as anchor. >=31 = "last day".
) {
    /**
     * interval is always written as 1, and fromJson never reads it back.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("freq", freq)
        put("interval", 1)
        // Weekdays are written cleaned: only values in 1..7, no duplicates, in ascending order.
        if (freq == "weekly" && weekdays.isNotEmpty()) put("weekdays", JsonArray(cleanWeekdays().map { JsonPrimitive(it) }))
        if (freq == "monthly" && monthDay != null) put("month_day", monthDay)
    }

    /**
     * The first due date on or after [anchor]. A rule with a weekday list may not land on [anchor]
     * itself (TUE/THU from a Monday starts Tuesday).
     */
    fun firstDue(anchor: LocalDate): LocalDate {
        if (freq == "weekly") {
            if (weekdays.isEmpty()) return anchor // same weekday as the anchor
            // Scanning the anchor plus six following days covers every weekday once; [2, 4] from a
            // Monday anchor yields Tuesday.
            return (0..6).map { anchor.plusDays(it.toLong()) }.first { it.dayOfWeek.value in weekdays }
        }
        if (freq == "monthly") {
            val thisMonth = monthDay?.let { clampDay(anchor.year, anchor.monthValue, it) }
            // With day 15 and a Jan 20 anchor, Jan 15 is already past, so the first due date is
            // Feb 15.
            if (thisMonth != null && !thisMonth.isBefore(anchor)) return thisMonth
            // anchor is past this month's day-of-month, so the first is next month's; with no day-of-month it is the anchor
            val next = YearMonth.of(anchor.year, anchor.monthValue).plusMonths(1)
            return monthDay?.let { clampDay(next.year, next.monthValue, it) } ?: anchor
        }
        return anchor
    }

    fun nextAfter(date: LocalDate): LocalDate {
        if (freq == "weekly") {
            if (weekdays.isEmpty()) return date.plusWeeks(1)
            // Starting at one day ahead means date itself is never returned; [2] from a Tuesday
            // gives the following Tuesday.
            return (1..7).map { date.plusDays(it.toLong()) }.first { it.dayOfWeek.value in weekdays }
        }
        if (freq == "monthly") {
            val md = monthDay ?: return date.plusMonths(1)
            // Clamping from the stored day rather than the previous date avoids drift: day 31 goes
            // Jan 31, Feb 28 (29 in a leap year), Mar 31.
            val next = YearMonth.from(date).plusMonths(1)
            return clampDay(next.year, next.monthValue, md)
        }
        return date.plusDays(1)
    }

    fun label(): String = when (freq) {
        "weekly" -> if (weekdays.isEmpty()) "Weekly" else "Weekly · " + cleanWeekdays().joinToString(", ") { DOW[it - 1] }
        "monthly" -> monthDay?.let { "Monthly · " + ordinalDay(it) } ?: "Monthly"
        "daily" -> "Daily"
        else -> freq.replaceFirstChar { it.uppercase() }
    }

    /**
     * label indexes DOW with it - 1, so out-of-range values must be dropped here first.
     */
    private fun cleanWeekdays(): List<Int> = weekdays.filter { it in 1..7 }.distinct().sorted()

    companion object {
        private val DOW = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

        /** The date for day [d] of (year, month), clamped to the month's length (the 31st in a 30-day month is the 30th). */
        private fun clampDay(y: Int, m: Int, d: Int): LocalDate =
            LocalDate.of(y, m, min(d, YearMonth.of(y, m).lengthOfMonth()))

        private fun ordinalDay(d: Int): String {
            if (d >= 31) return "last day"
            // 11, 12 and 13 take "th" despite ending in 1, 2, 3; 21 takes "st".
            val th = if (d % 100 in 11..13) "th" else when (d % 10) { 1 -> "st"; 2 -> "nd"; 3 -> "rd"; else -> "th" }
            return "the $d$th"
        }

        // A missing freq becomes daily; non-numeric weekdays are dropped, and a non-numeric
        // month_day becomes null.
        fun fromJson(o: JsonObject): Recurrence = Recurrence(
            freq = o["freq"]?.jsonPrimitive?.content ?: "daily",
            weekdays = (o["weekdays"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.content.toIntOrNull() } ?: emptyList(),
            monthDay = (o["month_day"] as? JsonPrimitive)?.content?.toIntOrNull(),
        )

        /** Rebuild from local fields, where the weekdays come as a comma-separated list. */
        fun fromLocal(freq: String, weekdaysCsv: String, monthDay: Int?): Recurrence =
            Recurrence(freq, weekdaysCsv.split(',').mapNotNull { it.trim().toIntOrNull() }, monthDay)
    }
}
