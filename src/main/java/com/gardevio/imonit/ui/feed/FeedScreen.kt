/*
 * Shows the family activity feed and, when signed out, only a sign-in prompt. Signed in, a
 * pull-to-refresh list reads the view model's feed, members and refresh flag. A pair of chips
 * switches the list between task threads built from consecutive events and one section per member.
 * A button opens a bottom sheet whose day window drives model.loadReport. Reaction chips send
 * toggles to vm.react, and every timestamp goes through timeLabel in the device's zone.
 */
package com.gardevio.imonit.ui.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.gardevio.imonit.ui.MainViewModel
import com.gardevio.imonit.ui.model.UiFeedEvent

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Chip order follows this list, and counts in reactionCounts for any other emoji are never shown.
 */
private val REACTIONS = listOf("🎉", "💪", "❤️")
/**
 * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the Long suffix makes the product a Long for the
 * subtraction from currentTimeMillis.
 */
private const val WEEK_MS = 7 * 24 * 60 * 60 * 1000L

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedScreen(vm: MainViewModel) {
    // serverMode is the only gate between the prompt and the feed.
    val loggedIn by vm.serverMode.collectAsState()
    val events by vm.feed.collectAsState()
    val members by vm.members.collectAsState()
    val pulling by vm.refreshing.collectAsState()
    // "family" lists task threads; "people" lists one card per member.
    var who by remember { mutableStateOf("family") }
    // Remembered before the early return, so the sheet flag survives a sign-out, but the sheet
    // itself is only reached on the signed-in path.
    var showReport by remember { mutableStateOf(false) }

    // Returning here means nothing inside the refresh box is composed, so its remembered state,
    // such as the expanded set, is dropped while signed out.
    if (!loggedIn) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Feed", style = MaterialTheme.typography.headlineMedium)
            Text(
                "Sign in to celebrate with the family",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        return
    }

    // onRefresh only calls vm.refresh; the spinner follows vm.refreshing, so it stops only when
    // the model clears that flag.
    PullToRefreshBox(
        isRefreshing = pulling,
        onRefresh = vm::refresh,
        modifier = Modifier.fillMaxSize(),
    ) {
        // Keyed by member name. It lives above the list, so it survives switching between the two
        // chip views.
        var expanded by remember { mutableStateOf(setOf<String>()) }

        /** Threads group by origin task: consecutive same-task rows collapse
         *  into one card. */
        val threads = remember(events) {
            // Only adjacent rows merge. For tasks t1, t1, none, t2, t1 the result is
            // [[a,b],[c],[d],[e]], because the last t1 is not next to the first pair. The pair's
            // first value is only used for that comparison and is dropped by the map.
            events.fold(mutableListOf<Pair<String, MutableList<UiFeedEvent>>>()) { acc, e ->
                val taskId = e.taskId
                // A null taskId never joins the previous thread, and its unique "_solo_" key keeps
                // the next row from joining it.
                if (taskId != null && acc.lastOrNull()?.first == taskId)
                    acc.last().second.add(e)
                else
                    acc.add((taskId ?: "_solo_${e.id}") to mutableListOf(e))
                acc
            }.map { it.second }
        }
        // Per-person completions, with counts and points for the last seven days.
        val weekAgo = System.currentTimeMillis() - WEEK_MS
        // Completions are matched by member id, so two members with the same name keep their own
        // sections.
        val people = members.map { (id, name) ->
            val done = events.filter { it.kind == "task_completed" && it.actorId == id }
            // weekAgo comes from the wall clock at each recomposition, and the comparison is
            // inclusive. An event exactly 604,800,000 ms old still counts.
            val week = done.filter { it.timeMillis >= weekAgo }
            // completions holds all of the member's completions, in feed order, while the counts
            // cover only the last week.
            PersonSection(
                memberId = id,
                name = name,
                weekCount = week.size,
                weekPoints = week.sumOf { it.points },
                completions = done,
            )
        }

        // Fixed header items come first: the title, the chips and the report button. Then either
        // the threads or the people follow.
        LazyColumn(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(16.dp),
        ) {
            item { Text("Feed", style = MaterialTheme.typography.headlineMedium) }

            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = who == "family",
                        onClick = { who = "family" },
                        label = { Text("All family") },
                    )
                    FilterChip(
                        selected = who == "people",
                        onClick = { who = "people" },
                        label = { Text("By person") },
                    )
                }
            }

            item {
                OutlinedButton(onClick = { showReport = true }, Modifier.fillMaxWidth()) {
                    Text("Activity report by category")
                }
            }

            if (who == "family") {
                // The key includes the first row's reaction counts and my reactions, so a reaction
                // change gives the card a new key and Compose recreates it instead of reusing it.
                items(threads, key = { t -> t.first().let { "${it.id}-${it.reactionCounts}-${it.myReactions}" } }) { t ->
                    ThreadCard(t, vm)
                }

                // This checks events, not threads, but both are empty together. The "By person"
                // view has no empty message.
                if (events.isEmpty()) {
                    item {
                        Text(
                            "Nothing logged yet — complete a SAEAG and it shows up here.",
                            color = MaterialTheme.colorScheme.secondary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            } else {
                // No key is given, so these cards are identified by position.
                items(people) { p ->
                    PersonCard(p, p.name in expanded) {
                        // Tapping toggles membership: a name already in the set is removed,
                        // otherwise it is added.
                        expanded = if (p.name in expanded) expanded - p.name else expanded + p.name
                    }
                }
            }
        }
    }
    // The sheet sits outside the refresh box. Its dismiss callback clears the flag, which removes
    // the sheet from composition.
    if (showReport) ReportSheet(vm) { showReport = false }
}

/**
 * A single-row thread shows that event's own text. A longer thread shows the task title once and
 * then one "actor action" line per row with its time.
 */
@Composable
private fun ThreadCard(thread: List<UiFeedEvent>, vm: MainViewModel) {
    // The feed comes newest first, so a thread's newest row is its first.
    val newest = thread.first()
    Card {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            if (thread.size == 1) {
                Text(newest.text, style = MaterialTheme.typography.bodyLarge)
            } else {
                // The title comes from the newest row, falling back to "A task" when it is null.
                Text("\"${newest.title ?: "A task"}\"", style = MaterialTheme.typography.bodyLarge)
                thread.forEach { e ->
                    Row(Modifier.fillMaxWidth().padding(top = 2.dp)) {
                        Text("${e.actorName} ${e.action}", Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium)
                        Text(timeLabel(e.timeMillis),
                            color = MaterialTheme.colorScheme.secondary,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // Reactions live on completed tasks only and attach to the
            // thread's newest row.
            if (newest.kind == "task_completed") {
                Row(Modifier.fillMaxWidth().padding(top = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A missing count reads as 0 and the label then shows the emoji alone. The
                    // click passes !mine, so tapping a selected chip asks to remove that reaction.
                    REACTIONS.forEach { emoji ->
                        val count = newest.reactionCounts[emoji] ?: 0
                        val mine = newest.myReactions.contains(emoji)
                        FilterChip(
                            selected = mine,
                            onClick = { vm.react(newest.id, emoji, !mine) },
                            label = { Text(if (count > 0) "$emoji $count" else emoji) },
                        )
                    }
                    // Only single-row threads need the time here, because longer threads already
                    // print a time on every row. The weighted Text fills the rest of the row so
                    // the label sits at the right edge.
                    Text(if (thread.size == 1) timeLabel(newest.timeMillis) else "", Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.End)
                }
            } else if (thread.size == 1) {
                // Single-row threads without reactions still get their time, right-aligned on a
                // separate line.
                Text(timeLabel(newest.timeMillis), Modifier.fillMaxWidth().padding(top = 6.dp),
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.End)
            }
        }
    }
}

/**
 * The header row handles the toggle. The chevron appears only when there is more than one
 * completion to reveal.
 */
@Composable
private fun PersonCard(section: PersonSection, expanded: Boolean, onToggle: () -> Unit) {
    Card {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Row(
                Modifier.fillMaxWidth().clickable(onClick = onToggle),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(section.name, style = MaterialTheme.typography.titleMedium)
                    // The summary counts only this week, while the list below can include older
                    // completions.
                    Text(
                        if (section.weekCount > 0)
                            "${section.weekCount} crushed this week · +${section.weekPoints} LP"
                        else
                            "Nothing this week — yet",
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (section.completions.size > 1) {
                    Icon(
                        if (expanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                        contentDescription = if (expanded) "Collapse" else "Expand",
                        tint = MaterialTheme.colorScheme.secondary,
                    )
                }
            }
            // Collapsed cards show only the first completion.
            val shown = when {
                // Members with no completions list nothing. A collapsed card shows the first
                // completion, which is the newest when the feed is ordered newest first.
                section.completions.isEmpty() -> emptyList()
                expanded -> section.completions
                else -> section.completions.take(1)
            }
            shown.forEach { e ->
                Row(Modifier.fillMaxWidth().padding(top = 4.dp)) {
                    // The points suffix is added only when points are positive, so zero-point
                    // tasks show just the quoted title.
                    Text(
                        "\"${e.title ?: "A task"}\"" + (if (e.points > 0) " · +${e.points} LP" else ""),
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(timeLabel(e.timeMillis),
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * The window starts at 30 days. LaunchedEffect runs loadReport on first composition and again each
 * time a chip changes dayWindow, and the rows shown come from model.report.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReportSheet(model: MainViewModel, onDismiss: () -> Unit) {
    var dayWindow by remember { mutableStateOf(30) }
    val rows by model.report.collectAsState()
    LaunchedEffect(dayWindow) { model.loadReport(dayWindow) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Activity report", style = MaterialTheme.typography.titleLarge)
            Text(
                "Completed tasks by category — track exercise, kindness, anything.",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(7 to "7 days", 30 to "30 days", 90 to "90 days").forEach { (n, label) ->
                    FilterChip(selected = dayWindow == n, onClick = { dayWindow = n }, label = { Text(label) })
                }
            }
            if (rows.isEmpty()) {
                Text(
                    "Nothing completed in this window yet.",
                    Modifier.padding(vertical = 16.dp),
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // groupBy keeps categories in the order they first appear in rows, and keeps each
                // category's rows in their original order.
                rows.groupBy { it.category }.forEach { (cat, catRows) ->
                    Text(cat, Modifier.padding(top = 8.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleSmall)
                    catRows.forEach { r ->
                        Row(Modifier.fillMaxWidth()) {
                            Text(r.memberName, Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyMedium)
                            Text("${r.done} done · +${r.points} LP",
                                color = MaterialTheme.colorScheme.secondary,
                                style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
            // The empty Text only adds bottom padding below the last row.
            Text("", Modifier.padding(bottom = 16.dp))
        }
    }
}

/**
 * Formats with the device's default zone and locale, as an abbreviated month, an unpadded day,
 * then a 12-hour time with minutes and an AM/PM marker.
 */
private fun timeLabel(ms: Long): String =
    Instant.ofEpochMilli(ms)
        .atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("MMM d · h:mm a"))
