/*
 * Renders the calendar tab from two view-model flows, collected as Compose state so the list
 * recomposes whenever upcoming tasks or templates change. Each task with a due time is bucketed by
 * its local date in the device zone and shown under a per-day header. The delete button on a
 * template card only stores that template in screen-local state. A dialog driven by that state
 * then calls removeTemplate on the view model only when the user confirms.
 */
package com.gardevio.imonit.ui.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.gardevio.imonit.ui.model.UiTemplate

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Calendar tab: "Coming up". Upcoming tasks grouped under a date header; tasks without a
 * due time are left out. Repeating templates are listed first and can be removed after
 * confirmation.
 */
@Composable
fun CalendarScreen(vm: MainViewModel) {
    val upcoming by vm.upcomingTasks.collectAsState()
    val templates by vm.templates.collectAsState()
    // Holds the template awaiting confirmation; null means no dialog is shown.
    var templateToRemove by remember { mutableStateOf<UiTemplate?>(null) }
    val zone = ZoneId.systemDefault()
    // The `!!` cannot fail because the filter keeps only non-null due times. Grouping uses the
    // local date in the system zone, so a task due at 23:30 UTC lands under the next day on a
    // device at UTC+2. Within a day, groupBy keeps the order the flow delivered.
    val grouped = upcoming.filter { it.dueAtMillis != null }
        .groupBy { Instant.ofEpochMilli(it.dueAtMillis!!).atZone(zone).toLocalDate() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Coming up",
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.padding(top = 16.dp, bottom = 8.dp)
        )
        LazyColumn(
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (templates.isNotEmpty()) {
                item(key = "templates-header") {
                    Text(
                        text = "Repeating tasks",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
                // The "tpl-" prefix keeps template keys apart from date-header and task keys,
                // since all items share one LazyColumn and Compose needs distinct keys.
                items(templates, key = { "tpl-${it.id}" }) { t ->
                    TemplateCard(
                        template = t,
                        modifier = Modifier.padding(bottom = 8.dp),
                        onRemove = { templateToRemove = t }
                    )
                }
            }
            // The empty message appears only when both lists are empty. With templates but no
            // dated tasks, the template section alone is shown.
            if (grouped.isEmpty() && templates.isEmpty()) {
                item { Text("Nothing coming up.", style = MaterialTheme.typography.bodyLarge) }
            }
            // Sorting the LocalDate keys orders headers chronologically, whatever order the
            // upcoming list arrives in.
            grouped.keys.sorted().forEach { date ->
                item(key = date.toString()) {
                    Text(
                        text = dateHeader(date),
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
                // getValue cannot throw here because date comes from the map's own keys.
                val dayTasks = grouped.getValue(date)
                items(dayTasks, key = { it.id }) { task ->
                    TaskCard(task = task)
                }
            }
        }
    }

    // Copied into a local val so it smart-casts to non-null inside the dialog lambdas, which a
    // delegated var cannot do.
    val tpl = templateToRemove
    if (tpl != null) {
        // Dismissing only clears the state. Confirming removes the template first, then clears the
        // state so the dialog closes.
        AlertDialog(
            onDismissRequest = { templateToRemove = null },
            confirmButton = {
                TextButton(onClick = { vm.removeTemplate(tpl.id); templateToRemove = null }) { Text("Remove") }
            },
            dismissButton = {
                TextButton(onClick = { templateToRemove = null }) { Text("Cancel") }
            },
            title = { Text("Remove this task?") },
            text = {
                Text("\"${tpl.title}\" will stop repeating and its upcoming instances will be removed. Completed history stays.")
            }
        )
    }
}

@Composable
private fun TemplateCard(template: UiTemplate, modifier: Modifier, onRemove: () -> Unit) {
    Card(modifier) {
        Row(Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text all remaining width, so a long title wraps and the delete
            // button stays at the end.
            Column(Modifier.weight(1f).padding(vertical = 12.dp)) {
                Text(template.title, style = MaterialTheme.typography.bodyLarge)
                Text(
                    template.schedule,
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Only asks for removal; the screen confirms before anything is deleted.
            IconButton(onClick = onRemove) {
                Icon(Icons.Default.Delete, contentDescription = "Remove", tint = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/** Read-only: the calendar only shows what is coming; tasks are done from Today. */
@Composable
private fun TaskCard(task: UiTask) {
    Card {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(task.title, style = MaterialTheme.typography.bodyLarge)
                // Your own tasks need no "for"; every other kind names who posted it.
                val detail = listOfNotNull(
                    if (task.kind == "self") null else "for ${task.creatorName ?: "the family"}",
                    task.categoryName,
                    if (task.status == "pending_approval") "Waiting for approval" else null,
                )
                if (detail.isNotEmpty()) {
                    Text(
                        detail.joinToString(" · "),
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Points are shown with an "LP" suffix, aligned at the end of the row.
            Text(
                "${task.points} LP",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * "Today" is taken from the system default zone, the same zone used to group tasks, so header
 * labels match the buckets.
 */
private fun dateHeader(date: LocalDate): String {
    val today = LocalDate.now()
    if (date == today) return "Today"
    if (date == today.plusDays(1)) return "Tomorrow"
    // Any other date, including past ones, shows its full weekday name, abbreviated month and day
    // of month, with no year, in the default locale.
    return date.format(DateTimeFormatter.ofPattern("EEEE, MMM d"))
}
