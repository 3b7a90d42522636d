/*
 * Builds the market tab from MainViewModel state: server mode, open market tasks, the user's own
 * postings, incoming offers and a refresh flag, each collected as Compose state. MarketScreen lays
 * these out as a pull-to-refresh list of sections and turns card button presses into view-model
 * calls (respondOffer, approve, cancelTask, claim) or into local state that opens the post sheet
 * or the counter dialog. A single MutableState filter is held by MarketScreen. KindFilterRow
 * writes it, and both the list filtering and MarketEmptyState read it. Two date helpers turn due
 * times into local calendar days for the cards.
 */
package com.gardevio.imonit.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gardevio.imonit.ui.MainViewModel
import com.gardevio.imonit.ui.model.UiOffer
import com.gardevio.imonit.ui.model.UiTask
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The list runs top to bottom as header, offers, postings, then market tasks. The offers and
 * postings sections appear only when their lists are non-empty. The post sheet and counter dialog
 * are composed after the list box, and their visibility is held in remembered local state rather
 * than in the view model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MarketScreen(vm: MainViewModel) {
    // Each collectAsState subscription recomposes the screen whenever the view model emits a new
    // value for that stream.
    val serverMode by vm.serverMode.collectAsState()
    val market by vm.market.collectAsState()
    val myPostings by vm.myPostings.collectAsState()
    val offers by vm.offers.collectAsState()
    val refreshing by vm.refreshing.collectAsState()
    var showSheet by remember { mutableStateOf(false) }
    // A non-null value means the counter dialog is open for that offer. It is cleared when the
    // dialog is dismissed or after a counter is sent.
    var counterOffer by remember { mutableStateOf<UiOffer?>(null) }
    var selectedTaskId by remember { mutableStateOf<String?>(null) }
    // Kind shown in the market list: null for all, else "market" or "pool".
    val filter = remember { mutableStateOf<String?>(null) }

    // Without server mode only the sign-in prompt is composed, and the function returns before the
    // list, post sheet or counter dialog can appear.
    if (!serverMode) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Market", style = MaterialTheme.typography.headlineMedium)
            Text(
                "Sign in to trade tasks with the family",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        return
    }
    // A pull calls vm.refresh. The spinner follows the view model's refreshing flag rather than
    // any local state, so it stays until the view model clears it.
    PullToRefreshBox(isRefreshing = refreshing, onRefresh = vm::refresh, modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { MarketHeader { showSheet = true } }
            if (offers.isNotEmpty()) {
                item { SectionHeader("Offers for you") }
                // Lazy list keys must be unique across the whole list. Offers use their raw id, so
                // the other sections prefix theirs to avoid clashing with an offer of the same id.
                items(offers, key = { it.id }) { offer ->
                    OfferCard(
                        offer = offer,
                        onAccept = { vm.respondOffer(offer.id, "accept") },
                        onDecline = { vm.respondOffer(offer.id, "decline") },
                        onCounter = { counterOffer = offer },
                    )
                }
            }
            if (myPostings.isNotEmpty()) {
                item { SectionHeader("Your postings") }
                // The "post-" prefix keeps a posting distinct from a market task or offer that
                // shares its id.
                items(myPostings, key = { "post-${it.id}" }) { task ->
                    PostingCard(
                        task = task,
                        onApprove = { vm.approve(task) },
                        onCancel = { vm.cancelTask(task) },
                    )
                }
            }
            // The empty state shows only when all three lists are empty. With offers or postings
            // present, the market section shows with its kind filter.
            if (market.isEmpty() && myPostings.isEmpty() && offers.isEmpty()) {
                // The empty message here reads the current filter, so a filter picked earlier
                // still picks the message text even though no chips are shown.
                item { MarketEmptyState(filter) }
            } else {
                item { SectionHeader("Available tasks") }
                item { KindFilterRow(filter) }
                // The filter compares kind by plain equality. For example, with the filter set to
                // "pool" and tasks of kinds market, pool and pool, two cards are shown. With the
                // filter null, all tasks are shown unchanged.
                val shown = if (filter.value == null) market else market.filter { it.kind == filter.value }
                // When a filter matches nothing, the empty message appears under the chips, so the
                // chips stay reachable and the user can clear the filter.
                if (shown.isEmpty()) {
                    item { MarketEmptyState(filter) }
                }
                // A pool task and a bounty with the same id 7 get the keys "pool-7" and
                // "bounty-7". Any kind other than "pool" falls under the "bounty-" prefix.
                items(shown, key = { if (it.kind == "pool") "pool-${it.id}" else "bounty-${it.id}" }) { task ->
                    MarketCard(
                        task = task,
                        actionLabel = "I'm on it!",
                        onAction = {
                            vm.claim(task)
                        },
                    )
                }
            }
        }
    }
    // The sheet gets the view model directly and is closed only through its onDismiss callback.
    if (showSheet) PostTaskSheet(vm, onDismiss = { showSheet = false })
    counterOffer?.let { offer ->
        CounterOfferDialog(offer, onDismiss = { counterOffer = null }) { points ->
            vm.respondOffer(offer.id, "counter", points)
            // Clearing the offer after the call closes the dialog. The counter points are passed
            // on to the view model as given.
            counterOffer = null
        }
    }
}

@Composable
private fun MarketHeader(onPost: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight pushes the post button to the far end of the row.
        Text("Market", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
        Button(onClick = onPost) { Text("Post a task") }
    }
}

/**
 * Selecting a chip writes the shared state, which recomposes MarketScreen so that its filtered
 * list and empty message update together. Exactly one chip is shown as selected for null, "market"
 * or "pool".
 */
@Composable
internal fun KindFilterRow(filter: MutableState<String?>) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A null filter shows both bounties and pool tasks
        FilterChip(
            selected = filter.value == null,
            onClick = { filter.value = null },
            label = { Text("All") }
        )
        // "market" and "pool" must match the keys MarketEmptyState checks, or it falls back
        // to the combined text.
        FilterChip(
            selected = filter.value == "market",
            onClick = { filter.value = "market" },
            label = { Text("Market") }
        )
        FilterChip(
            selected = filter.value == "pool",
            onClick = { filter.value = "pool" },
            label = { Text("Pool") }
        )
    }
}

/**
 * Any value other than "market" or "pool", including null, gets the combined message.
 */
@Composable
internal fun MarketEmptyState(filter: MutableState<String?>) {
    val current = filter.value
    val message = when (current) {
        "market" -> "No open bounties right now"
        "pool" -> "Nothing in the family pool right now"
        else -> "No open bounties or pool tasks right now"
    }
    Text(
        text = message,
        color = MaterialTheme.colorScheme.secondary,
        style = MaterialTheme.typography.bodyMedium
    )
}

@Composable
internal fun SectionHeader(title: String) {
    Text(
        title,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 12.dp),
    )
}

/**
 * Any kind other than "pool" is labelled as a bounty, and a missing creator name reads as "the
 * family". The due line appears only when dueAtMillis is set, and it turns to the error colour
 * once the due day is before today.
 */
@Composable
internal fun MarketCard(task: UiTask, actionLabel: String, onAction: () -> Unit) {
    Card {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(task.title, style = MaterialTheme.typography.bodyLarge)
                val isPool = task.kind == "pool"
                val sub = if (isPool) {
                    "Pool task from ${task.creatorName ?: "the family"}"
                } else {
                    "Bounty from ${task.creatorName ?: "the family"}"
                }
                Text(
                    "$sub · ${task.points} LP",
                    color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall,
                )
                task.dueAtMillis?.let { due ->
                    Text(
                        dueText(due),
                        color = if (isOverdue(due)) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Button(onClick = onAction) { Text(actionLabel) }
        }
    }
}

/**
 * The detail text and the trailing button both depend on status. For example, "pending_approval"
 * with no doer name reads "Someone says it's done!" and shows Approve. "open" and "negotiating"
 * show Cancel. "accepted" or any other status shows no button, and an unknown status is shown as
 * its raw string.
 */
@Composable
internal fun PostingCard(task: UiTask, onApprove: () -> Unit, onCancel: () -> Unit) {
    Card {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(task.title, style = MaterialTheme.typography.bodyLarge)
                // Only kind "direct" gets the "Private · " prefix. Every other kind shows the
                // detail text alone.
                val isDirect = task.kind == "direct"
                val prefix = if (isDirect) "Private · " else ""
                val person = task.doerName ?: "Someone"
                val detail = when (task.status) {
                    "open" -> "Waiting for someone to claim · ${task.points} LP" +
                        (task.dueAtMillis?.let { " · ${dueText(it)}" } ?: "")
                    "negotiating" -> "Negotiating with ${task.doerName ?: "them"}"
                    "accepted" -> "$person is on it · ${task.points} LP"
                    "pending_approval" -> "$person says it's done!"
                    else -> task.status
                }
                Text(prefix + detail, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
            }
            when (task.status) {
                "pending_approval" -> Button(onClick = onApprove) { Text("Approve") }
                "open", "negotiating" -> TextButton(onClick = onCancel) { Text("Cancel") }
            }
        }
    }
}

/**
 * Compares calendar days in the device time zone, so a task due earlier today is not overdue. Only
 * a due day strictly before today counts.
 */
private fun isOverdue(dueAt: Long): Boolean =
    Instant.ofEpochMilli(dueAt).atZone(ZoneId.systemDefault()).toLocalDate().isBefore(LocalDate.now())

/**
 * Also works on local calendar days. A day before today gives "Was due" with month and day, today
 * and tomorrow get fixed text, and a day two or more ahead gets weekday, month and day. Month and
 * weekday names come from the pattern formatter's default locale.
 */
private fun dueText(dueAt: Long): String {
    val due = Instant.ofEpochMilli(dueAt).atZone(ZoneId.systemDefault()).toLocalDate()
    val today = LocalDate.now()
    return when {
        due.isBefore(today) -> "Was due ${due.format(DateTimeFormatter.ofPattern("MMM d"))}"
        due == today -> "Due today"
        due == today.plusDays(1) -> "Due tomorrow"
        else -> "Due ${due.format(DateTimeFormatter.ofPattern("EEE, MMM d"))}"
    }
}

/**
 * An "assigned" offer reads as an assignment with a plus sign on the points and offers no Counter
 * button. Any other kind shows sender, quoted title and points. The message line appears only when
 * it is neither null nor blank.
 */
@Composable
internal fun OfferCard(offer: UiOffer, onAccept: () -> Unit, onDecline: () -> Unit, onCounter: () -> Unit) {
    Card {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Text(
                if (offer.taskKind == "assigned") {
                    "${offer.fromName} assigned you \"${offer.taskTitle}\" · +${offer.points} LP"
                } else {
                    "${offer.fromName} · \"${offer.taskTitle}\" · ${offer.points} LP"
                },
                style = MaterialTheme.typography.bodyLarge,
            )
            if (!offer.message.isNullOrBlank()) {
                Text(
                    "“${offer.message}”",
                    color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Accept and Counter share the spare width through equal weights, while Decline
                // keeps its natural width at the end. When Counter is hidden, Accept takes all of
                // that width.
                Button(onAccept, modifier = Modifier.weight(1f)) { Text("Accept") }
                // Assigned tasks can't be haggled — just accept or decline.
                if (offer.taskKind != "assigned") {
                    OutlinedButton(onCounter, modifier = Modifier.weight(1f)) { Text("Counter") }
                }
                TextButton(onDecline) { Text("Decline") }
            }
        }
    }
}
