/*
 * Serves solo mode by turning local repository flows into UI state and passing self-task actions
 * to the repository. Each repository flow is mapped to UI models and held as a StateFlow in the
 * given scope, starting from an empty list or zero. Actions return a short message for the user.
 * Family, reward, category and notification members never touch the repository and return fixed
 * sign-in messages or empty values instead.
 */
package com.gardevio.imonit.data

import com.gardevio.imonit.data.local.TaskEntity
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Facade for solo mode. Self tasks, recurring templates and the LP ledger live in the local
 * repository; family features only return a sign-in prompt.
 */
class LocalFacade(
    private val repo: TaskRepository,
    scope: CoroutineScope,
) : TaskFacade {

    /**
     * Both values are fixed: solo mode has no member id and never reports server mode.
     */
    override val myMemberId: String? = null
    override val serverMode: Boolean = false

    /**
     * Copies a stored task field by field into UiTask; the last two fields are always null here.
     */
    private fun TaskEntity.toUi() =
        UiTask(id, title, kind, status, points, dueAt, templateId, null, null)

    /**
     * WhileSubscribed(5_000) keeps the upstream collection running for five seconds after the last
     * subscriber leaves, so a quick resubscription reuses it instead of restarting the repository
     * flow.
     */
    override val today: StateFlow<List<UiTask>> = repo.todayTasks()
        .map { it.map { e -> e.toUi() } }
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), emptyList())

    override val upcoming: StateFlow<List<UiTask>> = repo.upcomingTasks()
        .map { it.map { e -> e.toUi() } }
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The repository flow can emit null, which is shown as 0 so the balance is always a number.
     */
    override val balance: StateFlow<Int> = repo.balance()
        .map { it ?: 0 }
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), 0)

    override val mintedToday: StateFlow<Int> = repo.mintedToday()
        .map { it ?: 0 }
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), 0)

    /**
     * An entry with a null note shows its type instead; the fourth argument is always true for
     * local entries.
     */
    override val ledger: StateFlow<List<UiLedgerEntry>> = repo.recentLedger()
        .map { list -> list.map { UiLedgerEntry(it.id, it.note ?: it.type, it.amount, true, it.createdAt) } }
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Each template's stored frequency, weekdays and month day are rebuilt into a Recurrence, and
     * only its label reaches the UI.
     */
    override val templates: StateFlow<List<UiTemplate>> = repo.activeTemplates()
        .map { list -> list.map { UiTemplate(it.id, it.title, Recurrence.fromLocal(it.freq, it.weekdays, it.monthDay).label()) } }
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Shared reply for every family action that solo mode cannot perform.
     */
    private val needsFamily = "Sign in to use family features"
    /**
     * Nothing in this class writes to these flows, so they stay empty for as long as it is used.
     */
    override val market: MutableStateFlow<List<UiTask>> = MutableStateFlow(emptyList())
    override val myPostings: MutableStateFlow<List<UiTask>> = MutableStateFlow(emptyList())
    override val offers: MutableStateFlow<List<UiOffer>> = MutableStateFlow(emptyList())
    override val feed: MutableStateFlow<List<UiFeedEvent>> = MutableStateFlow(emptyList())
    override val members: MutableStateFlow<Map<String, String>> = MutableStateFlow(emptyMap())

    /**
     * Creates due tasks from active recurring templates, so calling this first keeps today and
     * upcoming current.
     */
    override suspend fun refresh() {
        repo.materializeDueTemplates()
    }

    /**
     * Returns a message naming which kind of task was added.
     */
    override suspend fun addSelfTask(title: String, anchorMillis: Long?, recurrence: Recurrence?, categoryId: String?): String {
        // A recurring task takes its first due time from firstDueMillis using the anchor. A
        // one-off task uses the anchor as given, so a null anchor leaves it with no due time.
        val dueAt = if (recurrence != null)
            firstDueMillis(anchorMillis, recurrence)
        else
            anchorMillis
        repo.addTask(title, null, dueAt, recurrence)
        return if (recurrence == null) "Task added" else "Recurring task added"
    }

    /**
     * This when has no else branch, so adding a new CompleteResult case requires a new branch
     * here. AlreadyDone yields null, which means no message is shown.
     */
    override suspend fun complete(task: UiTask): String? = when (val r = repo.completeSelfTask(task.id)) {
        is CompleteResult.Minted -> "Crushed it! +${r.amount} LP 🎉"
        CompleteResult.CapReached -> "Done! Daily minting cap reached — no LP this time"
        CompleteResult.AlreadyDone -> null
    }

    override suspend fun cancelTask(taskId: String): String {
        repo.cancelTask(taskId)
        return "Task removed"
    }

    override suspend fun removeTemplate(templateId: String): String {
        repo.deactivateTemplate(templateId)
        return "Recurring task removed"
    }

    override suspend fun post(kind: String, title: String, points: Int, dueAtMillis: Long?, assigneeId: String?, message: String?, recurrence: Recurrence?, categoryId: String?): String = needsFamily
    override suspend fun claim(taskId: String): String = needsFamily
    override suspend fun approve(taskId: String): String = needsFamily
    override suspend fun respondOffer(offerId: String, action: String, counterPoints: Int?): String = needsFamily
    override val rewards: MutableStateFlow<List<UiReward>> = MutableStateFlow(emptyList())
    /**
     * Reward actions use their own wording, separate from the general family reply.
     */
    private val rewardsNeedFamily = "Sign in to use family rewards"
    override suspend fun createReward(kind: String, title: String, cost: Int, description: String?, counterpartyId: String?): String = rewardsNeedFamily
    override suspend fun approveReward(rewardId: String): String = rewardsNeedFamily
    override suspend fun removeReward(rewardId: String): String = rewardsNeedFamily
    override suspend fun purchaseReward(rewardId: String): String = rewardsNeedFamily
    override val lots: MutableStateFlow<List<UiLot>> = MutableStateFlow(emptyList())
    override val categories: MutableStateFlow<List<UiCategory>> = MutableStateFlow(emptyList())
    /**
     * Categories are not kept in solo mode: adding one returns null and the report is always
     * empty.
     */
    override suspend fun addCategory(name: String): String? = null
    override suspend fun categoryReport(days: Int): List<UiReportRow> = emptyList()
    override suspend fun react(eventId: Long, emoji: String, add: Boolean): String = needsFamily
    override suspend fun gift(toMemberId: String, amount: Int, note: String?): String = needsFamily
    /**
     * Starts at NOTIF_DEFAULTS; setNotifPrefs below does not change it, so the defaults stay in
     * place.
     */
    override val notifPrefs: MutableStateFlow<Map<String, Boolean>> = MutableStateFlow(NOTIF_DEFAULTS)
    override suspend fun setNotifPrefs(prefs: Map<String, Boolean>): String = "Sign in to get notifications"
    override suspend fun registerPushToken(token: String) {}
    override suspend fun invite(email: String): String = "Sign in to invite family"
}
