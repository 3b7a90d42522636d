/*
 * Declares the contract the UI uses for tasks, templates, coins, rewards, offers, the feed and
 * notification settings, along with shared date helpers. Live state is exposed as read-only
 * StateFlows, while changes go through suspend functions that the UI calls from coroutines. The
 * two helpers turn dates into epoch millis using the device's default time zone, so their results
 * depend on where the device is.
 */
package com.gardevio.imonit.data

import com.gardevio.imonit.ui.model.Recurrence
import com.gardevio.imonit.ui.model.UiCategory
import com.gardevio.imonit.ui.model.UiFeedEvent
import com.gardevio.imonit.ui.model.UiLedgerEntry
import com.gardevio.imonit.ui.model.UiLot
import com.gardevio.imonit.ui.model.UiOffer
import com.gardevio.imonit.ui.model.UiReportRow
import com.gardevio.imonit.ui.model.UiReward
import com.gardevio.imonit.ui.model.UiTask
import com.gardevio.imonit.ui.model.UiTemplate

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.flow.StateFlow

/**
 * Most actions return a nullable String, and the result is passed back to the caller as-is.
 */
interface TaskFacade {
    val serverMode: Boolean
    val myMemberId: String?
    val members: StateFlow<Map<String, String>>
    val today: StateFlow<List<UiTask>>
    val upcoming: StateFlow<List<UiTask>>
    val templates: StateFlow<List<UiTemplate>>
    val myPostings: StateFlow<List<UiTask>>
    val market: StateFlow<List<UiTask>>
    val lots: StateFlow<List<UiLot>>
    val rewards: StateFlow<List<UiReward>>
    val categories: StateFlow<List<UiCategory>>
    val balance: StateFlow<Int>
    val mintedToday: StateFlow<Int>
    val ledger: StateFlow<List<UiLedgerEntry>>
    val feed: StateFlow<List<UiFeedEvent>>
    val offers: StateFlow<List<UiOffer>>
    val notifPrefs: StateFlow<Map<String, Boolean>>

    suspend fun refresh()

    suspend fun registerPushToken(token: String)

    suspend fun addCategory(name: String): String?

    suspend fun addSelfTask(title: String, anchorMillis: Long?, recurrence: Recurrence?, categoryId: String? = null): String?

    suspend fun removeTemplate(templateId: String): String?

    suspend fun post(
        kind: String,
        title: String,
        points: Int,
        dueAtMillis: Long?,
        assigneeId: String?,
        message: String?,
        recurrence: Recurrence?,
        categoryId: String? = null,
    ): String?

    suspend fun claim(taskId: String): String?
    suspend fun complete(task: UiTask): String?
    suspend fun approve(taskId: String): String?
    suspend fun cancelTask(taskId: String): String?
    suspend fun invite(email: String): String?
    suspend fun respondOffer(offerId: String, action: String, counterPoints: Int?): String?
    suspend fun categoryReport(days: Int): List<UiReportRow>

    suspend fun react(eventId: Long, emoji: String, add: Boolean): String?

    suspend fun gift(toMemberId: String, amount: Int, note: String?): String?

    suspend fun createReward(kind: String, title: String, cost: Int, description: String?, counterpartyId: String?): String?
    suspend fun purchaseReward(rewardId: String): String?
    suspend fun removeReward(rewardId: String): String?
    suspend fun approveReward(rewardId: String): String?

    suspend fun setNotifPrefs(prefs: Map<String, Boolean>): String?
}

// First due date of the recurrence, counted from the anchor's local day (or today), as epoch millis.
internal fun firstDueMillis(anchorMillis: Long?, r: Recurrence): Long {
    val zone = ZoneId.systemDefault()
    // A null anchor means the rule is counted from today's local date. Otherwise the anchor
    // instant is first reduced to its local calendar day.
    val start = anchorMillis?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() } ?: LocalDate.now(zone)
    // The result is the local midnight that starts the first due date, not the anchor's time of
    // day.
    return r.firstDue(start).atStartOfDay(zone).toInstant().toEpochMilli()
}

// One second before the next local midnight after ms.
internal fun endOfDayMillis(ms: Long): Long {
    val zone = ZoneId.systemDefault()
    // For example, 14:30 on some day gives the next midnight minus 1000 ms, which is 23:59:59 that
    // same day. Using atStartOfDay follows the zone's real midnight, so days with a clock change
    // still land one second before the next day starts.
    return Instant.ofEpochMilli(ms).atZone(zone).toLocalDate().plusDays(1).atStartOfDay(zone).toInstant()
        .toEpochMilli() - 1000
}

/**
 * These defaults cover four categories, and only "action" and "social" are switched on.
 */
val NOTIF_DEFAULTS = mapOf("action" to true, "social" to true, "money" to false, "reminders" to false)
