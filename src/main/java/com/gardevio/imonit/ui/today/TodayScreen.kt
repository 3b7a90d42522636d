/*
 * Renders the Today tab from MainViewModel state: the user's own tasks with complete and cancel
 * actions, then market tasks due before tomorrow with a grab action, then a button that opens
 * AddTaskSheet. TodayScreen collects the view model's flows, derives the filtered upNext list and
 * builds a single LazyColumn inside a pull-to-refresh box. TaskRow and GrabRow each draw one card
 * and send clicks back to the view model through callbacks that TodayScreen supplies. The helpers
 * subtitle, isOverdue and dueLabel turn a task's status, kind, creator, category and due epoch
 * millis into text and colour, using the device's default time zone and current date.
 */
package com.gardevio.imonit.ui.today

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gardevio.imonit.ui.MainViewModel
import com.gardevio.imonit.ui.model.UiTask
import kotlin.comparisons.compareBy
import kotlin.comparisons.nullsLast

/**
 * Today screen: your personal to-do list up top, plus market work due by
 * tomorrow below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TodayScreen(model: MainViewModel) {
    // Each collectAsState call subscribes to a view model flow, and any new value recomposes this
    // function, which re-runs the date cut-off and the upNext filter below.
    val myTasks by model.todayTasks.collectAsState()
    val grabbable by model.market.collectAsState()
    val balance by model.balance.collectAsState()
    val mintedToday by model.mintedToday.collectAsState()
    val refreshing by model.refreshing.collectAsState()
    // The flag is kept with remember and not rememberSaveable, so it survives recomposition but
    // resets to closed when the composable leaves composition.
    var addTaskOpen by remember { mutableStateOf(false) }

    // `upNext` is the market list limited to tasks with no due date or due before
    // tomorrow, soonest first and undated last.
    val tomorrow = java.time.LocalDate.now().plusDays(1)
        .atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
    // The cut-off is local midnight at the start of tomorrow, so today's tasks and all overdue
    // tasks pass the filter; for example, a task due at 23:59 today is kept and one due at 00:00
    // tomorrow is dropped.
    val upNext = grabbable
        .filter { it.dueAtMillis == null || it.dueAtMillis < tomorrow }
        .sortedWith(compareBy(nullsLast<Long>()) { it.dueAtMillis })

    // Pull-to-refresh fills the whole tab.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = model::refresh,
        modifier = Modifier.fillMaxSize(),
    ) {
        // contentPadding puts 16dp around the whole list, and spacedBy adds 10dp between
        // consecutive items.
        androidx.compose.foundation.lazy.LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
        // My tasks first — these need your completion.
        item {
            // The header shows the minted count only when it is positive, then the balance at the
            // far end of the row.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text("Your to-do", style = MaterialTheme.typography.titleMedium)
                if (mintedToday > 0) {
                    Spacer(Modifier.width(10.dp))
                    Text(
                        // Plural by default; only "1 LP today" reads singular.
                        if (mintedToday == 1) "1 LP today" else "$mintedToday LP today",
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                // The weighted spacer takes all leftover width and pushes the balance text to the
                // right edge.
                Spacer(Modifier.weight(1f))
                Text(
                    "${balance} LP",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
        }
        // An empty to-do list shows a single hint item in place of task rows.
        if (myTasks.isEmpty()) {
            item {
                Text(
                    "Nothing on your plate. Grab some work below.",
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else {
            // The "me:" and "upNext:" prefixes keep LazyColumn keys unique if one task id appears
            // in both lists, because duplicate keys throw at runtime.
            items(myTasks, key = { "me:${it.id}" }) { t ->
                TaskRow(t, onComplete = { model.complete(t) }, onCancel = { model.cancelTask(t) })
            }
        }

        // Market and pool tasks due by tomorrow, for you to grab.
        if (upNext.isNotEmpty()) {
            item {
                Text("Up next", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 6.dp))
            }
            // Each row's lambda captures its own task t, so Grab claims exactly the task shown in
            // that row.
            items(upNext, key = { "upNext:${it.id}" }) { t ->
                GrabRow(t, onClaim = { model.claim(t) })
            }
        }

        // Shown when nothing is due by tomorrow.
        if (upNext.isEmpty()) {
            // Exactly one of the two upNext branches runs, so the "Up next" header is repeated
            // here and the section title appears whether or not the list has entries.
            item {
                Text("Up next", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 6.dp))
            }
            item {
                Text(
                    "All caught up — nothing else due by tomorrow.",
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The add button is always the last list item; setting addTaskOpen recomposes the screen
        // and shows the sheet below.
        item {
            Button(onClick = { addTaskOpen = true }, modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
                Text("+ Add my own task")
            }
        }
        }
    }

    // onSave passes the entered fields to model.addTask and then closes the sheet, while onDismiss
    // closes it without saving anything.
    if (addTaskOpen) {
        AddTaskSheet(
            vm = model,
            onDismiss = { addTaskOpen = false },
            onSave = { title, due, recurrence, categoryId ->
                model.addTask(title, due, recurrence, categoryId)
                addTaskOpen = false
            },
        )
    }
}

@Composable
private fun TaskRow(task: UiTask, onComplete: () -> Unit, onCancel: () -> Unit) {
    Card(elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // For a pending task the same circle icon is drawn in a disabled button with a
            // secondary tint, so the row layout stays the same but onComplete cannot fire.
            if (task.status == "pending_approval") {
                // Awaiting the parent — not actionable.
                IconButton(onClick = {}, enabled = false) {
                    Icon(
                        Icons.Default.RadioButtonUnchecked,
                        contentDescription = "Awaiting approval",
                        tint = MaterialTheme.colorScheme.secondary,
                    )
                }
            } else {
                IconButton(onClick = onComplete) {
                    Icon(
                        Icons.Default.RadioButtonUnchecked,
                        contentDescription = "Mark complete",
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            // The weighted column takes the remaining width, so the points label and the delete
            // button keep their natural size at the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(task.title, style = MaterialTheme.typography.bodyLarge)
                Text(
                    subtitle(task),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (isOverdue(task.dueAtMillis)) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.secondary,
                )
            }
            Text(
                "+${task.points} LP",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
            // Only your own still-open self tasks can be cancelled.
            if (task.kind == "self" && task.status == "open") {
                IconButton(onClick = onCancel, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Default.Delete, contentDescription = "Cancel task",
                        tint = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}

@Composable
private fun GrabRow(task: UiTask, onClaim: () -> Unit) {
    Card(elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(task.title, style = MaterialTheme.typography.bodyLarge)
                // Any kind other than "pool" is labelled Bounty, and a missing creatorName falls
                // back to "the family".
                val context = when (task.kind) {
                    "pool" -> "Pool · from ${task.creatorName ?: "the family"}"
                    else -> "Bounty · from ${task.creatorName ?: "the family"}"
                }
                // The due suffix is added only for dated tasks, so undated market tasks show no
                // "Anytime" text. For example, an undated pool task with no creator worth 5 points
                // reads "Pool · from the family · 5 LP".
                val due = task.dueAtMillis?.let { " · ${dueLabel(it)}" } ?: ""
                Text(
                    "$context · ${task.points} LP$due",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (isOverdue(task.dueAtMillis)) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.secondary,
                )
            }
            Button(onClick = onClaim) { Text("Grab") }
        }
    }
}

/**
 * Builds the grey line under a task title. For example, a "direct" task due today with no
 * creatorName and category "School" reads "Today · for them · Private · School".
 */
private fun subtitle(task: UiTask): String {
    // A pending task reads as awaiting approval instead of its due date.
    val base = if (task.status == "pending_approval") {
        "Waiting for approval"
    } else {
        dueLabel(task.dueAtMillis) + when (task.kind) {
            "self" -> ""
            "direct" -> " · for ${task.creatorName ?: "them"} · Private"
            else -> " · for ${task.creatorName ?: "the family"}"
        }
    }
    // The category suffix is appended in both branches, including for tasks awaiting approval.
    val personal = task.categoryName?.let { " · $it" } ?: ""
    return base + personal
}

/** True when [dueAt] falls on a day before today. */
private fun isOverdue(dueAt: Long?): Boolean {
    // An undated task is never treated as overdue.
    if (dueAt == null) return false
    // Calendar days are compared in the default zone, so a task due earlier today is not overdue;
    // it becomes overdue only from the next local midnight.
    val due = java.time.Instant.ofEpochMilli(dueAt).atZone(java.time.ZoneId.systemDefault()).toLocalDate()
    return due.isBefore(java.time.LocalDate.now())
}

/**
 * Returns "Anytime" for null, "Overdue · " plus the abbreviated month and day for past days,
 * "Today" for today, and the abbreviated weekday, month and day for future days. ofPattern without
 * a locale formats names in the default locale.
 */
private fun dueLabel(dueAt: Long?): String {
    if (dueAt == null) return "Anytime"
    val date = java.time.Instant.ofEpochMilli(dueAt).atZone(java.time.ZoneId.systemDefault()).toLocalDate()
    val today = java.time.LocalDate.now()
    return when {
        // Past-due dates read as "Overdue".
        date.isBefore(today) -> "Overdue · " + date.format(java.time.format.DateTimeFormatter.ofPattern("MMM d"))
        // LocalDate compares by value, so any time on today's date matches here.
        date == today -> "Today"
        else -> date.format(java.time.format.DateTimeFormatter.ofPattern("EEE, MMM d"))
    }
}
