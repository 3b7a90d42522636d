package com.gardevio.imonit.ui

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.gardevio.imonit.ImOnItApplication
import com.gardevio.imonit.data.LocalFacade
import com.gardevio.imonit.data.NOTIF_DEFAULTS
import com.gardevio.imonit.data.ServerFacade
import com.gardevio.imonit.data.TaskFacade
import com.gardevio.imonit.data.remote.RemoteRepository
import com.gardevio.imonit.data.remote.SupabaseModule
import com.gardevio.imonit.push.fcmToken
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

import io.github.jan.supabase.auth.auth

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs on-device via [LocalFacade] until Supabase is configured and a user is signed in,
 * then switches to [ServerFacade]. All data streams follow whichever facade is current.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    private val localRepo = (app as ImOnItApplication).repository

    internal val facadeFlow = MutableStateFlow<TaskFacade>(LocalFacade(localRepo, viewModelScope))
    val facade: StateFlow<TaskFacade> = facadeFlow

    internal val _messages = MutableSharedFlow<String>()
    val messages: SharedFlow<String> = _messages

    /** Re-point data streams at whichever facade is current, so they follow server-mode swaps. */
    private fun <T> stateOf(initial: T, pick: (TaskFacade) -> StateFlow<T>): StateFlow<T> =
        facadeFlow
            .flatMapLatest { pick(it) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), initial)

    /**
     * The facade's serverMode value is wrapped in a new flow each time, so this only changes when
     * the facade itself is swapped. Like every stream here, it keeps its upstream for 5 seconds
     * after the last subscriber leaves and falls back to the initial value before the first
     * emission.
     */
    val serverMode: StateFlow<Boolean> = stateOf(false) { MutableStateFlow(it.serverMode) }
    val todayTasks: StateFlow<List<UiTask>> = stateOf(emptyList()) { it.today }
    val upcomingTasks: StateFlow<List<UiTask>> = stateOf(emptyList()) { it.upcoming }
    val balance: StateFlow<Int> = stateOf(0) { it.balance }
    val mintedToday: StateFlow<Int> = stateOf(0) { it.mintedToday }
    val ledger: StateFlow<List<UiLedgerEntry>> = stateOf(emptyList()) { it.ledger }
    val lots: StateFlow<List<UiLot>> = stateOf(emptyList()) { it.lots }
    val templates: StateFlow<List<UiTemplate>> = stateOf(emptyList()) { it.templates }
    val market: StateFlow<List<UiTask>> = stateOf(emptyList()) { it.market }
    val myPostings: StateFlow<List<UiTask>> = stateOf(emptyList()) { it.myPostings }
    val offers: StateFlow<List<UiOffer>> = stateOf(emptyList()) { it.offers }
    val feed: StateFlow<List<UiFeedEvent>> = stateOf(emptyList()) { it.feed }
    val members: StateFlow<Map<String, String>> = stateOf(emptyMap()) { it.members }
    val rewards: StateFlow<List<UiReward>> = stateOf(emptyList()) { it.rewards }
    val categories: StateFlow<List<UiCategory>> = stateOf(emptyList()) { it.categories }

    /** This member's notification opt-ins. */
    val notifPrefs: StateFlow<Map<String, Boolean>> = stateOf(NOTIF_DEFAULTS) { it.notifPrefs }

    /** On-demand category report for the selected number of days. */
    private val _report = MutableStateFlow<List<UiReportRow>>(emptyList())
    val report: StateFlow<List<UiReportRow>> = _report

    /** True while a manual refresh is in flight. */
    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing

    private var pushRegistered = false

    /**
     * Start-up and the first return to the foreground both connect; one at a time, so the second
     * finds the server facade in place instead of making another and registering push again.
     */
    private val connecting = Mutex()

    /** The signed-in user the server facade was made for. */
    private var serverUser: String? = null

    init {
        viewModelScope.launch {
            // Refresh the local facade first so on-device data shows even if the server is
            // unreachable. A failure here still lets the server connection be attempted.
            runCatching { facadeFlow.value.refresh() }
            connecting.withLock { connectServer(quiet = false) }
        }
        // Quiet periodic pull while in server mode.
        viewModelScope.launch {
            while (true) {
                // The delay comes first, so the first pull happens 45 seconds after start. The
                // loop ends when viewModelScope is cancelled.
                delay(45_000)
                // Local mode is skipped and errors are swallowed, so a flaky connection never
                // surfaces a message from this loop.
                if (facadeFlow.value.serverMode) runCatching { facadeFlow.value.refresh() }
            }
        }
    }

    /** Switch to the shared family server if configured + signed in; otherwise stay local. */
    private suspend fun connectServer(quiet: Boolean) {
        // Already on the server: keep the current session, only make sure push is registered.
        // Someone else signed in since (after a sign-out) gets a server facade of their own.
        if (facadeFlow.value.serverMode && serverUser == SupabaseModule.client.auth.currentUserOrNull()?.id) {
            registerPush()
            return
        }
        if (!SupabaseModule.isConfigured()) return
        if (SupabaseModule.client.auth.currentUserOrNull() == null) return // not signed in yet

        // If creation fails, the local facade stays current and the next foreground retries.
        runCatching { ServerFacade.create(RemoteRepository()) }
            .onSuccess {
                facadeFlow.value = it
                serverUser = SupabaseModule.client.auth.currentUserOrNull()?.id
                pushRegistered = false
                registerPush()
            }
            .onFailure {
                // Foreground reconnects pass quiet=true so repeated returns to the app don't
                // repeat this message.
                if (!quiet) _messages.emit("Couldn't reach the family server — working locally")
            }
    }

    /** Register this device's FCM token with the server so targeted pushes can reach it (once). */
    private suspend fun registerPush() {
        // Set only after a token was obtained and handed to the facade, so a missing token is
        // retried on the next connectServer call.
        if (pushRegistered) return
        val token = runCatching { fcmToken() }.getOrNull() ?: return
        facadeFlow.value.registerPushToken(token)
        pushRegistered = true
    }

    /** Call when the app returns to the foreground: reconnect (if needed) and refresh. */
    fun onAppForeground() {
        viewModelScope.launch {
            // Connect first so the refresh below hits the server facade when one was just created.
            connecting.withLock { connectServer(quiet = true) }
            runCatching { facadeFlow.value.refresh() }
        }
    }

    /**
     * Runs the verb against whichever facade is current at launch. A returned String is shown as a
     * message, and any failure becomes one generic message instead of crashing the scope.
     */
    private fun run(block: suspend TaskFacade.() -> String?) {
        viewModelScope.launch {
            runCatching { facadeFlow.value.block() }
                .onSuccess { msg -> msg?.let { _messages.emit(it) } }
                .onFailure { _messages.emit("Couldn't reach the server — check your connection") }
        }
    }

    /** Manual, on-demand "update now" — pulls the latest from the server/local store. */
    fun refresh() {
        viewModelScope.launch {
            _refreshing.value = true
            runCatching { facadeFlow.value.refresh() }
                .onFailure { _messages.emit("Couldn't refresh — check your connection") }
            // Reached after both success and failure because runCatching absorbs the error, so the
            // spinner always clears.
            _refreshing.value = false
        }
    }

    // ---- Verbs ----------------------------------------------------------------------------
    fun addTask(title: String, dueAt: Long?, recurrence: Recurrence?, categoryId: String? = null) =
        run { addSelfTask(title, dueAt, recurrence, categoryId) }
    fun complete(task: UiTask) = run { complete(task) }
    fun cancelTask(task: UiTask) = run { cancelTask(task.id) }
    fun removeTemplate(templateId: String) = run { removeTemplate(templateId) }

    fun post(
        kind: String,
        title: String,
        points: Int,
        dueAt: Long?,
        assigneeId: String?,
        message: String?,
        recurrence: Recurrence? = null,
        categoryId: String? = null,
    ) = run { post(kind, title, points, dueAt, assigneeId, message, recurrence, categoryId) }

    /** Save this member's notification opt-ins. */
    fun setNotifPrefs(prefs: Map<String, Boolean>) = run { setNotifPrefs(prefs) }

    /** Create a family category inline. */
    fun addCategory(name: String, onCreated: (String?) -> Unit) {
        viewModelScope.launch {
            runCatching { facadeFlow.value.addCategory(name) }
                .onSuccess(onCreated)
                .onFailure { _messages.emit("Couldn't create the category — check your connection") }
        }
    }

    /** Load the category report for the last [days] days. */
    fun loadReport(days: Int) {
        viewModelScope.launch {
            _report.value = facadeFlow.value.categoryReport(days)
        }
    }

    fun claim(task: UiTask) = run { claim(task.id) }
    fun approve(task: UiTask) = run { approve(task.id) }
    fun respondOffer(offerId: String, action: String, counterPoints: Int? = null) =
        run { respondOffer(offerId, action, counterPoints) }
    /**
     * add=true adds the reaction and add=false removes it.
     */
    fun react(eventId: Long, emoji: String, add: Boolean) =
        run { react(eventId, emoji, add) }
    fun invite(email: String) = run { invite(email) }
    fun gift(toMemberId: String, amount: Int, note: String?) =
        run { gift(toMemberId, amount, note) }
    fun createReward(kind: String, title: String, cost: Int, description: String?, counterpartyId: String?) =
        run { createReward(kind, title, cost, description, counterpartyId) }
    fun approveReward(id: String) = run { approveReward(id) }
    fun removeReward(id: String) = run { removeReward(id) }
    fun purchaseReward(id: String) = run { purchaseReward(id) }
}
