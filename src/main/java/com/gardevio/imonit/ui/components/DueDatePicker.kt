/*
 * Lets the user choose a due date from preset chips (none, today, tomorrow) or a calendar dialog,
 * and reports it to onChange as epoch millis at local start of day, or null. The choice, the
 * picked date and the dialog's visibility live in remembered state. Each preset chip sets the
 * choice and then calls emit. The Pick chip only opens the dialog, whose OK button stores the
 * date, sets the choice to PICKED and then emits.
 */
package com.gardevio.imonit.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DueDatePicker(
    label: String = "Due",
    onChange: (Long?) -> Unit,
) {
    var choice by remember { mutableStateOf(DueChoice.NONE) }
    // The picked date is kept when another chip is chosen, so the Pick chip's label still shows
    // the last date picked.
    var picked by remember { mutableStateOf<LocalDate?>(null) }
    var showDialog by remember { mutableStateOf(false) }

    // Reports the current choice as epoch millis at local start of day, or null for no due date.
    fun emit() {
        // The millis mark local midnight. In a UTC+2 zone, for example, that is 22:00 UTC on the
        // previous day.
        val millis = when (choice) {
            DueChoice.NONE -> null
            DueChoice.TODAY -> LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            DueChoice.TOMORROW -> LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            // This can be null only if picked is unset, but choice becomes PICKED only after a
            // date is stored.
            DueChoice.PICKED -> picked?.atStartOfDay(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
        }
        // emit runs only from click handlers, so the initial NONE is not reported until a chip is
        // clicked.
        onChange(millis)
    }

    Column {
        Text(label, style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = choice == DueChoice.NONE,
                onClick = { choice = DueChoice.NONE; emit() },
                label = { Text("None") },
            )
            FilterChip(
                selected = choice == DueChoice.TODAY,
                onClick = { choice = DueChoice.TODAY; emit() },
                label = { Text("Today") },
            )
            FilterChip(
                selected = choice == DueChoice.TOMORROW,
                onClick = { choice = DueChoice.TOMORROW; emit() },
                label = { Text("Tomorrow") },
            )
            FilterChip(
                selected = choice == DueChoice.PICKED,
                onClick = { showDialog = true },
                label = {
                    Text(picked?.format(DateTimeFormatter.ofPattern("MMM d")) ?: "Pick…")
                },
            )
        }
    }

    if (showDialog) {
        // The state is forgotten when the dialog closes, so each opening starts with no selection.
        val state = rememberDatePickerState()
        DatePickerDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    // The date picker reports the selected day as UTC midnight.
                    state.selectedDateMillis?.let {
                        // Reading the millis in UTC recovers the tapped calendar day; a zone west
                        // of UTC would shift it back a day.
                        picked = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
                        choice = DueChoice.PICKED
                        emit()
                    }
                    showDialog = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { showDialog = false }) { Text("Cancel") } },
        ) {
            DatePicker(state = state)
        }
    }
}
