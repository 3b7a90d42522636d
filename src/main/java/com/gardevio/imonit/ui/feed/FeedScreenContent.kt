package com.gardevio.imonit.ui.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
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
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gardevio.imonit.ui.MainViewModel
import com.gardevio.imonit.ui.model.UiFeedEvent

@Composable
internal fun BoxScope.FeedScreenContent(
    vm: MainViewModel,
    showReport: MutableState<Boolean>,
    view: MutableState<String>,
    feed: State<List<UiFeedEvent>>,
    members: State<Map<String, String>>
) {
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Feed", Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
            IconButton(onClick = { showReport.value = true }) {
                Icon(Icons.Default.BarChart, "Family report card")
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only "family" selects the grouped view. Any other value, not just "people", falls
            // through to the people view.
            FilterChip(selected = view.value == "family", onClick = { view.value = "family" }, label = { Text("Family") })
            FilterChip(selected = view.value == "people", onClick = { view.value = "people" }, label = { Text("People") })
        }

        // The empty check runs before the view check, so both views share this message.
        if (feed.value.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 96.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Quiet so far…", style = MaterialTheme.typography.titleMedium)
                Text("Family wins show up here — go crush something!", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodyMedium)
            }
        } else if (view.value == "family") {
            // group by task (events without a task stand alone); newest group first
            val groups = feed.value
                .groupBy { it.taskId ?: "solo-${it.id}" }
                .values.map { it.sortedBy { e -> e.timeMillis } }
                .sortedByDescending { it.last().timeMillis }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp)) {
                // Each event lands in exactly one group and no group is empty, so keying by the
                // newest event's id stays unique while event ids are unique. The key changes
                // whenever a newer event joins a group.
                items(groups, key = { it.last().id }) { events ->
                    Column(Modifier.fillMaxWidth()) {
                        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                            Column(Modifier.padding(12.dp)) {
                                // Uses the newest title in the group. A group whose events carry
                                // no title shows "(task)".
                                Text((events.lastOrNull { it.taskTitle != null }?.taskTitle) ?: "(task)",
                                    style = MaterialTheme.typography.titleSmall)
                                // Lines run oldest to newest within a card, while the cards
                                // themselves run newest first.
                                events.forEach { e ->
                                    Text(
                                        when (e.kind) {
                                            "comment" -> e.comment ?: ""
                                            "task_completed" -> "🎉 +${e.points} pts" +
                                                if (e.substituted == true) " — ${vm.original(e.originalTaskId) ?: "…"}" else ""
                                            "task_added" -> "➕ Added +${e.points} pts" +
                                                if (e.substituted == true) " — replaced ${vm.original(e.originalTaskId) ?: "…"}" else ""
                                            else -> "Family feats: Completed +${e.points} pts"
                                        },
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                        }
                        // Comment-only groups get no wave row. Otherwise the row uses the newest
                        // completion or addition in the group.
                        events.lastOrNull { it.kind == "task_completed" || it.kind == "task_added" }?.let { last ->
                            WaveRow(last, vm)
                        }
                    }
                }
            }
        } else {
            // People view: a section per member with weekly count/points, collapsible
            val weekCutoff = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
            // Only completions count here. Added tasks and comments never reach the people view.
            val byActor = feed.value.filter { it.kind == "task_completed" }.groupBy { it.actorId }
            // Sections come from the member map, so members with no completions still appear with
            // zeros. Completions by actors missing from the map are not shown.
            val sections = members.value.map { (memberId, name) ->
                val evs = byActor[memberId].orEmpty().sortedByDescending { it.timeMillis }
                // The cutoff is inclusive and is recomputed on each recomposition. For example, an
                // event exactly 604,800,000 ms (7 days) old still counts.
                val week = evs.filter { it.timeMillis >= weekCutoff }
                PersonSection(memberId, name, evs, week.size, week.sumOf { it.points })
            }.sortedWith(compareByDescending<PersonSection> { it.weekPoints }.thenBy { it.name })
            // Members are tracked by id, so an open section stays open when the sort order
            // changes. The state is remembered inside this branch, so it resets when the user
            // switches to the family view.
            val expanded = remember { mutableStateOf(setOf<String>()) }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp)) {
                items(sections, key = { it.memberId }) { s ->
                    val open = s.memberId in expanded.value
                    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                        Column(
                            Modifier.fillMaxWidth()
                                .clickable { expanded.value = if (open) expanded.value - s.memberId else expanded.value + s.memberId }
                                .padding(12.dp)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("${s.name} — all time: ${s.events.size} tasks, ${s.events.sumOf { it.points }} pts · this week: ${s.weekCount}, ${s.weekPoints}",
                                    modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                                Icon(if (open) Icons.Default.ExpandLess else Icons.Default.ExpandMore, "Expand " + s.name)
                            }
                            if (open) {
                                // Listed newest first, following the sort applied when the
                                // sections were built.
                                s.events.forEach { e ->
                                    Text(
                                        "🎉 +${e.points} pts",
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// All members, including those with zero history
private data class PersonSection(
    val memberId: String, val name: String,
    val events: List<UiFeedEvent>, val weekCount: Int, val weekPoints: Int
)
