/*
 * A Compose picker that keeps the chosen frequency, selected weekdays and month day in remembered
 * state, and reports a Recurrence, or null for one-time, through onChange after each chip tap. The
 * top chip row switches frequency, while weekly and monthly each show a second scrolling row for
 * their details and seed a default from today's date. Weekday and month-day choices stay in state
 * when the frequency changes, so switching back restores them.
 */
package com.gardevio.imonit.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.gardevio.imonit.ui.model.Recurrence
import java.time.LocalDate

/**
 * Numbers 1 to 7 match java.time DayOfWeek values with Monday first, so the default seeded from
 * LocalDate.now() selects the matching chip.
 */
private val WEEKDAYS = listOf(1 to "Mon", 2 to "Tue", 3 to "Wed", 4 to "Thu", 5 to "Fri", 6 to "Sat", 7 to "Sun")
private const val LAST_DAY = 31

/** Emits null for one-time (no recurrence), else a recurrence: daily / weekly / monthly. */
@Composable
fun RecurrencePicker(label: String = "Repeat", onChange: (Recurrence?) -> Unit) {
    // The string chosen here is passed straight through as the Recurrence freq.
    var type by remember { mutableStateOf<String?>(null) } // null = one-time
    var days by remember { mutableStateOf<Set<Int>>(emptySet()) }
    var monthDay by remember { mutableStateOf<Int?>(null) }

    // Reads state at call time, so each handler assigns its new values before calling emit.
    fun emit() = onChange(
        when (type) {
            null -> null
            "weekly" -> Recurrence(freq = "weekly", weekdays = days.toList())
            "monthly" -> Recurrence(freq = "monthly", monthDay = monthDay)
            else -> Recurrence(freq = type!!)
        }
    )

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label, style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FilterChip(selected = type == null, onClick = { type = null; emit() }, label = { Text("Once") })
            FilterChip(selected = type == "daily", onClick = { type = "daily"; emit() }, label = { Text("Daily") })
            FilterChip(
                selected = type == "weekly",
                onClick = {
                    type = "weekly"
                    if (days.isEmpty()) days = setOf(LocalDate.now().dayOfWeek.value)
                    emit()
                },
                label = { Text("Weekly") },
            )
            FilterChip(
                selected = type == "monthly",
                onClick = {
                    type = "monthly"
                    // Days past the 28th fall back to the last day of the month
                    if (monthDay == null) {
                        val dom = LocalDate.now().dayOfMonth
                        // On the 30th, monthDay becomes 31 and the End chip is selected; on the
                        // 15th it stays 15.
                        monthDay = if (dom > 28) LAST_DAY else dom
                    }
                    emit()
                },
                label = { Text("Monthly") },
            )
        }

        if (type == "weekly") {
            Text("On which days?", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.secondary)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(WEEKDAYS) { (value, name) ->
                    FilterChip(
                        selected = value in days,
                        onClick = { days = if (value in days) days - value else days + value; emit() },
                        label = { Text(name) },
                    )
                }
            }
        }

        if (type == "monthly") {
            Text("On which day of the month?", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.secondary)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only 1 to 28 are offered, with End covering 29 to 31, matching the seeding rule.
                items((1..28).toList()) { d ->
                    FilterChip(selected = monthDay == d, onClick = { monthDay = d; emit() }, label = { Text(d.toString()) })
                }
                items(listOf(LAST_DAY)) {
                    FilterChip(selected = monthDay == LAST_DAY, onClick = { monthDay = LAST_DAY; emit() }, label = { Text("End") })
                }
            }
        }
    }
}
