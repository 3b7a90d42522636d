/*
 * Collects a new task in a modal bottom sheet and hands it to onSave. The title, due date, repeat
 * mode, repeat days and category live in local remembered state. The text field, the speech
 * recognizer result, the pickers and the chips all write to that state. Save is enabled only when
 * the state is complete. It then turns the repeat state into a Recurrence, gives recurring tasks a
 * due date of today when none was picked, and passes everything to onSave. The category list comes
 * from the view model, and a category added from the picker is selected once its id comes back.
 */
package com.gardevio.imonit.ui.today

import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gardevio.imonit.ui.MainViewModel
import com.gardevio.imonit.ui.components.CategoryPicker
import com.gardevio.imonit.ui.components.DueDatePicker
import com.gardevio.imonit.ui.model.Recurrence
import java.time.LocalDate
import java.time.ZoneId

/**
 * Bottom sheet for creating a task: title, due date, category,
 * recurrence, and voice capture.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddTaskSheet(
    vm: MainViewModel,
    onDismiss: () -> Unit,
    onSave: (title: String,
             dueAtMillis: Long?,
             recurrence: Recurrence?,
             categoryId: String?) -> Unit,
) {
    // Recomposes the sheet whenever the view model's category flow emits, so a newly added
    // category shows up in the picker.
    val categories by vm.categories.collectAsState()

    // This state is held with remember, so it survives recomposition but not a configuration
    // change or the sheet leaving composition.
    var title by remember { mutableStateOf("") }
    var dueAtMillis by remember { mutableStateOf<Long?>(null) }
    // A null freq means Once; otherwise it holds "daily", "weekly" or "monthly", matching the
    // chips below.
    var freq by remember { mutableStateOf<String?>(null) }
    // Holds day numbers 1 to 7 with Monday as 1, the same scheme as DayOfWeek.value and WEEKDAYS.
    var weekdays by remember { mutableStateOf<Set<Int>>(emptySet()) }
    // Holds 1 to 28 or LAST_DAY, or null when no day is chosen.
    var monthDay by remember { mutableStateOf<Int?>(null) }
    var categoryId by remember { mutableStateOf<String?>(null) }

    // Uses only the first recognizer alternative; a cancelled recognition has no data and leaves
    // the title unchanged.
    val speechLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val spoken = result.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
        if (!spoken.isNullOrBlank()) {
            // Spoken text is appended after a space, so "Buy" plus "milk" becomes "Buy milk".
            title = if (title.isBlank()) spoken else "$title $spoken"
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("New task", style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("What needs doing?") },
                singleLine = true,
                trailingIcon = {
                    Button(onClick = {
                        // A device without a speech recognizer has nothing to launch; the title
                        // is then typed as usual.
                        try {
                            // Launching throws ActivityNotFoundException when no activity handles
                            // the intent, and the catch below swallows it.
                            speechLauncher.launch(
                                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                                    putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak your task")
                                }
                            )
                        } catch (_: ActivityNotFoundException) {
                        }
                    }) { Text("Speak") }
                },
            )
            // Whatever the picker reports replaces the stored due time directly.
            DueDatePicker { dueAtMillis = it }
            CategoryPicker(
                categories = categories,
                selectedId = categoryId,
                onSelect = { categoryId = it },
                onAdd = { name -> vm.addCategory(name) { if (it != null) categoryId = it } },
            )
            Text("Repeat", style = MaterialTheme.typography.labelLarge)
            Row(Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Choosing Once keeps the weekdays and month day from before; Save ignores them
                // while freq is null.
                FilterChip(selected = freq == null, onClick = { freq = null }, label = { Text("Once") })
                FilterChip(selected = freq == "daily", onClick = { freq = "daily" }, label = { Text("Daily") })
                // Seeds the day set with today's weekday when it is empty, for example {3} on a
                // Wednesday, so Save is usable right away.
                FilterChip(selected = freq == "weekly", onClick = { freq = "weekly"; if (weekdays.isEmpty()) weekdays = setOf(LocalDate.now().dayOfWeek.value) }, label = { Text("Weekly") })
                // Seeds the month day with today's date, but days 29 to 31 become LAST_DAY because
                // the chips offer only 1 to 28 plus End; on the 30th the value is 31.
                FilterChip(selected = freq == "monthly", onClick = { freq = "monthly"; if (monthDay == null) monthDay = LocalDate.now().dayOfMonth.let { if (it > 28) LAST_DAY else it } }, label = { Text("Monthly") })
            }
            if (freq == "weekly") {
                Text("On which days?", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.secondary)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(WEEKDAYS) { (dow, label) ->
                        FilterChip(
                            selected = dow in weekdays,
                            onClick = { weekdays = if (dow in weekdays) weekdays - dow else weekdays + dow },
                            label = { Text(label) }
                        )
                    }
                }
            }
            if (freq == "monthly") {
                Text("On which day of the month?", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.secondary)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items((1..28).toList()) { day ->
                        FilterChip(
                            selected = monthDay == day,
                            onClick = { monthDay = day },
                            label = { Text("$day") }
                        )
                    }
                    // End is listed separately because its value, LAST_DAY, is outside the 1 to 28
                    // range.
                    items(listOf(LAST_DAY)) { day ->
                        FilterChip(
                            selected = monthDay == day,
                            // A second tap on End clears it, leaving Monthly with no day.
                            onClick = { monthDay = if (monthDay == day) null else day },
                            label = { Text("End") }
                        )
                    }
                }
            }
            // Weekly needs at least one day and Monthly needs a chosen day; Once and Daily need
            // only a non-blank title.
            val canSave = title.isNotBlank()
                    && (freq != "weekly" || weekdays.isNotEmpty())
                    && (freq != "monthly" || monthDay != null)
            Button(
                onClick = {
                    val zone = ZoneId.systemDefault()
                    val rec = when (freq) {
                        // The else branch covers "daily", the only other value freq can hold.
                        null -> null
                        "weekly" -> Recurrence("weekly", weekdays.toList())
                        "monthly" -> Recurrence("monthly", monthDay = monthDay)
                        else -> Recurrence(freq!!)
                    }
                    // A recurring task without a due date starts today
                    val due = dueAtMillis
                        ?: if (rec != null)
                            LocalDate.now().atStartOfDay(zone).toInstant().toEpochMilli()
                        else null
                    onSave(title, due, rec, categoryId)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                enabled = canSave,
            ) { Text("Save") }
        }
    }
}

/**
 * Pairs each ISO day number with its chip label, in Monday-first order.
 */
private val WEEKDAYS = listOf(
    1 to "Mon", 2 to "Tue", 3 to "Wed", 4 to "Thu",
    5 to "Fri", 6 to "Sat", 7 to "Sun"
)

/**
 * The value stored for the End chip, and for today's date when it is after the 28th.
 */
private const val LAST_DAY = 31
