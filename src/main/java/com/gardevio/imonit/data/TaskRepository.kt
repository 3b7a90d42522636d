package com.gardevio.imonit.data

import com.gardevio.imonit.data.EconomyDefaults.DAILY_MINT_CAP
import com.gardevio.imonit.data.EconomyDefaults.SELF_TASK_POINTS
import com.gardevio.imonit.data.local.AppDatabase
import com.gardevio.imonit.data.local.LedgerEntity
import com.gardevio.imonit.data.local.TaskEntity
import com.gardevio.imonit.data.local.TemplateEntity
import com.gardevio.imonit.ui.model.Recurrence

import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.flow.Flow

class TaskRepository(private val db: AppDatabase) {

    // Milliseconds for "start of (today + daysFromToday)" in the local zone.
    private fun startOfDay(daysFromToday: Long = 0): Long =
        LocalDate.now().plusDays(daysFromToday).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** Today's tasks: everything due before tomorrow. */
    fun todayTasks(): Flow<List<TaskEntity>> = db.taskDao().todayTasks(startOfDay(1))

    /** Tasks scheduled for tomorrow onward. */
    fun upcomingTasks(): Flow<List<TaskEntity>> = db.taskDao().upcomingTasks(startOfDay(1))

    fun balance(): Flow<Int?> = db.ledgerDao().balance()
    fun mintedToday(): Flow<Int?> = db.ledgerDao().mintedSince(startOfDay())
    fun recentLedger(): Flow<List<LedgerEntity>> = db.ledgerDao().recent()

    suspend fun addTask(title: String, notes: String?, dueAt: Long?, recurrence: Recurrence?) {
        val clean = title.trim()
        if (clean.isEmpty()) return
        if (recurrence == null) {
            db.taskDao().insert(TaskEntity(title = clean, notes = notes, points = SELF_TASK_POINTS, dueAt = dueAt))
        } else {
            // Without a due date the first occurrence is the rule's first date. Materializing right
            // away creates the instances without waiting for another run.
            val first = dueAt ?: firstDueMillis(null, recurrence)
            db.templateDao().insert(
                TemplateEntity(
                    title = clean,
                    notes = notes,
                    freq = recurrence.freq,
                    weekdays = recurrence.weekdays.joinToString(","),
                    monthDay = recurrence.monthDay,
                    nextDueAt = first,
                )
            )
            materializeDueTemplates()
        }
    }

    /**
     * Completing a self-owned offline task mints up to 10 coins, limited by
     * a daily cap of 60 minted coins. A task that is already completed mints nothing.
     */
    suspend fun completeSelfTask(taskId: String): CompleteResult {
        // Marking first means a second completion updates no row and returns before minting, so
        // one task never mints twice.
        val marked = db.taskDao().markCompleted(taskId, System.currentTimeMillis())
        if (marked == 0) return CompleteResult.AlreadyDone
        val mintedSoFar = db.ledgerDao().mintedSinceOnce(startOfDay())
        // Clamps what remains under 60 to 0..10: with 55 minted today this gives 5, and with 60 or
        // more it gives 0 rather than a negative delta.
        val amount = (DAILY_MINT_CAP - mintedSoFar).coerceAtMost(SELF_TASK_POINTS).coerceAtLeast(0)
        // The task stays completed even though nothing is minted.
        if (amount == 0) return CompleteResult.CapReached
        db.ledgerDao().insert(LedgerEntity(amount = amount, type = "mint", ref = taskId, note = "self task"))
        return CompleteResult.Minted(amount)
    }

    suspend fun cancelTask(taskId: String) {
        db.taskDao().cancel(taskId)
    }

    fun activeTemplates(): Flow<List<TemplateEntity>> = db.templateDao().active()

    /** Stops the template and cancels its tasks. */
    suspend fun deactivateTemplate(templateId: String) {
        db.templateDao().deactivate(templateId)
        db.taskDao().cancelByTemplate(templateId)
    }

    /**
     * Materializes template instances up to a week ahead, at most 100 per
     * template per run, and advances each template past what was created.
     */
    suspend fun materializeDueTemplates() {
        val horizon = startOfDay(7)
        val zone = ZoneId.systemDefault()
        db.templateDao().dueTemplates(horizon).forEach { t ->
            var cursor = t.nextDueAt
            val instances = mutableListOf<TaskEntity>()
            var guard = 0
            // The guard caps a run at 100 instances per template, as for a daily template due far
            // in the past. Later runs continue from the advanced cursor.
            while (cursor <= horizon && guard++ < 100) {
                instances += TaskEntity(templateId = t.id, title = t.title, notes = t.notes, points = SELF_TASK_POINTS, dueAt = cursor)
                val date = java.time.Instant.ofEpochMilli(cursor).atZone(zone).toLocalDate()
                cursor = Recurrence.fromLocal(t.freq, t.weekdays, t.monthDay)
                    .nextAfter(date).atStartOfDay(zone).toInstant().toEpochMilli()
            }
            if (instances.isNotEmpty()) {
                db.taskDao().insertAll(instances)
                // The cursor now holds the first occurrence not created, so the next run resumes
                // there without duplicates.
                db.templateDao().advance(t.id, cursor)
            }
        }
    }
}
