package com.gardevio.imonit.ui.today

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.gardevio.imonit.ui.MainViewModel
import com.gardevio.imonit.ui.model.UiTask
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterial3Api::class)
@SuppressLint("StateFlowValueCalledInComposition")
@Composable
fun TodayScreen(vm: MainViewModel, onOpenMarket: () -> Unit) {
    val tasksState  = vm.tasks.collectAsState()
    val balanceState = vm.balance.collectAsState()
    val mintedToday = vm.mintedToday.collectAsState()
    val user        = vm.currentUser.collectAsState()
    val showAddSheet = rememberMutableState(false)

    // Empty-plate rescue: suggest up to 3 tasks to grab instead of a blank screen.
    val grabbableState = remember { mutableStateOf(emptyList<UiTask>()) }
    // Keyed on the task list value, so suggestions are fetched again whenever the user's own tasks
    // change, for example after a grab, completion or delete.
    LaunchedEffect(tasksState.value) {
        grabbableState.value = vm.suggestToGrab(maxOf = 3)
    }
    val grabbable = grabbableState.value

    PullToRefreshBox(isRefreshing = false, onRefresh = { vm.reloadTasks() }) {
        Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            Row(
                Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Today", style = MaterialTheme.typography.headlineMedium)
                    Text(
                        "Minted today: ${mintedToday.value} / 60 LP",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.secondary
                    )
                }
                AssistChip(
                    onClick = {},
                    label = {
                        Text("${balanceState.value} LP")
                    },
                    leadingIcon = {
                        Text("⚡")
                    }
                )
            }

            // The placeholder appears only when there are neither own tasks nor suggestions. If
            // either list has items, the list below is shown instead.
            if (tasksState.value.isEmpty() && grabbable.isEmpty()) {
                // The empty state is made scrollable because PullToRefreshBox reacts to nested
                // scroll. A column that cannot scroll would never start the refresh gesture.
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(bottom = 96.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Nothing on your plate 🎉", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Tap + to add a task, or snag one from the Market",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.secondary
                    )
                }
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(top = 8.dp, bottom = 96.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(tasksState.value, key = { it.id }) { t ->
                        TaskCard(t, onComplete = { vm.complete(t.id) }, onDelete = { vm.delete(t.id) })
                    }
                    if (grabbable.isNotEmpty()) {
                        item {
                            HorizontalDivider()
                            Text(
                                "Nothing on your plate \uD83C\uDF89 — grab one from others:",
                                style = MaterialTheme.typography.titleSmall,
                                color = MaterialTheme.colorScheme.primary
                            )
                        }
                        // The "grab-" prefix keeps these keys apart from the own-task keys above.
                        // LazyColumn needs unique keys, and a suggested task could share an id
                        // with one of the user's tasks.
                        items(grabbable, key = { "grab-${it.id}" }) { t ->
                            TaskCard(
                                task = t,
                                onComplete = {},
                                onDelete = {},
                                actionLabel = "Grab",
                                onAction = { vm.adoptTask(t.id) }
                            )
                        }
                    }
                }
            }
        }

        FloatingActionButton(
            onClick = { showAddSheet.value = true },
            modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp)
        ) {
            Icon(Icons.Default.Add, contentDescription = "Add")
        }
    }

    if (showAddSheet.value) {
        QuickAddSheet(
            defaultEffort = user.value?.defaultEffort ?: 3,
            defaultValue  = user.value?.defaultValue  ?: 0,
            onAdd         = { title, effort, value, due ->
                vm.addTask(title, effort, value, due)
                showAddSheet.value = false
            },
            onClose       = { showAddSheet.value = false }
        )
    }
}

@Composable
fun TaskCard(
    task: UiTask,
    onComplete: () -> Unit,
    onDelete: () -> Unit,
    actionLabel: String = "Done",
    onAction: (() -> Unit)? = null
) {
    // The score is computed once and passed to both quadrant helpers, so the label and colour
    // always agree with the "Score" text.
    val raw         = task.scoreRaw()
    val quadLabel   = task.quadrantLabel(raw)
    val quadColor   = task.quadrantColor(raw)

    ElevatedCard(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The chip row is emitted only when at least one chip exists, so plain tasks get
                // no empty row.
                if (task.borrowedFrom != null || task.isBlitz || task.tags.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        if (task.isBlitz) Text("⚡ Blitz", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                        if (task.borrowedFrom != null) Text("🤝 from ${task.borrowedFrom}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary)
                        task.tags.forEach { g ->
                            Text("#${g.name}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.tertiary)
                        }
                    }
                }
                Text(task.title, fontWeight = FontWeight.Medium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(quadLabel, color = quadColor, style = MaterialTheme.typography.labelSmall)
                    Text("Score $raw", style = MaterialTheme.typography.labelSmall)
                    Text(task.valueLabel, style = MaterialTheme.typography.labelSmall)
                }
            }
            // When onAction is given it replaces the Done button, so onComplete is never reachable
            // for that card. The delete button is always shown.
            if (onAction != null) {
                Button(onClick = onAction, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
                    Text(actionLabel)
                }
            } else {
                Button(onClick = onComplete, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
                    Text("Done")
                }
            }
            Spacer(Modifier.width(8.dp))
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = "Delete")
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuickAddSheet(
    defaultEffort: Int,
    defaultValue: Int,
    onAdd: (String, Int, Int, Long?) -> Unit,
    onClose: () -> Unit
) {
    var title by rememberMutableState("")
    var effort by rememberMutableState(defaultEffort)
    var value  by rememberMutableState(defaultValue)
    var useDue by rememberMutableState(false)

    // The picker state lives outside the useDue branch, so a chosen date survives unticking and
    // re-ticking the checkbox.
    val dpState = rememberDatePickerState()

    ModalBottomSheet(onDismissRequest = onClose) {
        Column(Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Quick add", style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                label = { Text("Task") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Text("Effort: ${effortLabel(effort)}")
            // 8 steps across 1..10 give 10 stops, one per integer. roundToInt absorbs float error
            // from the slider.
            Slider(value = effort.toFloat(), onValueChange = { effort = it.roundToInt() }, valueRange = 1f..10f, steps = 8)
            // Negative numbers already carry their minus sign, so only zero and positives get "+".
            // For example, 0 shows "+0 LP" and -4 shows "-4 LP".
            Text("Value: ${if (value >= 0) "+$value LP" else "$value LP"}")
            // 19 steps across -10..10 give 21 stops, one per integer from -10 to 10.
            Slider(value = value.toFloat(), onValueChange = { value = it.roundToInt() }, valueRange = -10f..10f, steps = 19)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = useDue, onCheckedChange = { useDue = it })
                Text("Has due date")
            }
            if (useDue) {
                DatePicker(
                    modifier = Modifier.fillMaxWidth(),
                    state = dpState
                )
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = onClose, modifier = Modifier.padding(end = 8.dp)) { Text("Cancel") }
                Button(
                    modifier = Modifier.padding(start = Dp(8f)),
                    enabled = title.isNotBlank(),
                    onClick = { onAdd(title, effort, value, if (useDue) dpState.selectedDateMillis else null) }
                ) { Text("Create") }
            }
        }
    }
}

/**
 * Effort 1..10 maps to indexes 0..9. coerceIn clamps anything outside that range, so 0 gives
 * "Trivial" and 15 gives "Type II Fun".
 */
private fun effortLabel(v: Int): String =
    listOf("Trivial", "Very Low", "Low", "Low-ish", "Moderate",
        "Moderate+", "Moderate++", "Hard", "Very Hard", "Type II Fun")[(v - 1).coerceIn(0, 9)]
