/*
 * Compose UI that gathers a task posting in remembered local state and sends it to
 * MainViewModel.post in one call, plus a dialog for countering an offer's price. PostTaskSheet
 * reads members, the facade's own member id and categories from the view model. The selected kind
 * decides which fields show, what counts as valid and the button's label. Switching kind hides
 * fields but never clears their state, so the post call filters recurrence itself.
 * CounterOfferDialog keeps its own digits-only text and hands the parsed number to onCounter.
 */
package com.gardevio.imonit.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.gardevio.imonit.ui.MainViewModel
import com.gardevio.imonit.ui.components.CategoryPicker
import com.gardevio.imonit.ui.components.DueDatePicker
import com.gardevio.imonit.ui.components.RecurrencePicker
import com.gardevio.imonit.ui.model.Recurrence
import com.gardevio.imonit.ui.model.UiOffer

/** Bottom sheet for posting a task: market, pool, direct offer or assigned task.
 *  Market and pool tasks can carry an optional [Recurrence]; every kind can carry
 *  an optional category and due date. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PostTaskSheet(vm: MainViewModel, onDismiss: () -> Unit) {
    val members by vm.members.collectAsState()
    val myId = vm.facade.collectAsState().value.myMemberId
    // Drops the current member, so the Direct and Assigned chips never offer yourself; if
    // myMemberId is null, no key equals it and every member stays.
    val others = members.filterKeys { it != myId }
    // Kind is a plain string, one of "market", "pool", "direct" or "assigned". In each when below,
    // the else branch covers whichever kinds are not listed: market and pool for validity, direct
    // for the help text.
    var kind by remember { mutableStateOf("market") }
    var title by remember { mutableStateOf("") }
    var pointsText by remember { mutableStateOf("") }
    var assignee by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf("") } // direct / assigned: opening note
    // Set only through DueDatePicker's onChange; the picker is labelled "First due" once a
    // recurrence is chosen.
    var dueAtMillis by remember { mutableStateOf<Long?>(null) }
    var recurrence by remember { mutableStateOf<Recurrence?>(null) }
    var categoryId by remember { mutableStateOf<String?>(null) }
    val categories by vm.categories.collectAsState()
    // An empty field parses to 0, which fails every points > 0 check. Input is capped at four
    // digits, so the largest value is 9999 and toIntOrNull never overflows.
    val points = pointsText.toIntOrNull() ?: 0
    // Example: kind "direct", title "Mow", pointsText "" gives points 0, so the button stays
    // disabled. Assigned tasks ignore points, since their points field is hidden.
    val valid = title.isNotBlank() && when (kind) {
        "assigned" -> assignee != null
        "direct" -> points > 0 && assignee != null
        else -> points > 0
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Post a task", style = MaterialTheme.typography.titleLarge)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                FilterChip(kind == "market", { kind = "market" }, { Text("Market") })
                FilterChip(kind == "pool", { kind = "pool" }, { Text("Pool") })
                FilterChip(kind == "direct", { kind = "direct" }, { Text("Direct") })
                FilterChip(kind == "assigned", { kind = "assigned" }, { Text("Assigned") })
            }
            Text(
                when (kind) {
                    "market" -> "You pay the LP from your own balance. It's locked in escrow when someone claims the task and paid out when you approve the work."
                    "pool" -> "Extra credit for the family (1\u20135 LP): the system mints the LP \u2014 nobody pays. Small jobs only, and each member can have 2 tasks in the pool."
                    "assigned" -> "Hand someone a standard 10 LP task. If they accept, it becomes their own task and the system mints the LP when they finish \u2014 you pay nothing."
                    else -> "A private offer to one person, paid from your balance. They can accept, decline, or counter until you agree on a price. Only the two of you see it \u2014 it never appears in the family feed."
                },
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(
                value = title, onValueChange = { title = it },
                placeholder = { Text("Task title") },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
            )
            // Assigned tasks hide the reward field, but pointsText keeps its last value and is
            // still passed to post as points.
            if (kind != "assigned") {
                // The filter runs on each keystroke, so a pasted "1a2345" becomes "1234".
                OutlinedTextField(
                    value = pointsText,
                    onValueChange = { pointsText = it.filter(Char::isDigit).take(4) },
                    label = { Text(if (kind == "direct") "Your offer (LP)" else "Reward (LP)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                )
            }
            if (kind == "direct" || kind == "assigned") {
                Text("Who are you asking?", style = MaterialTheme.typography.labelLarge)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // One chip per other member. Tapping sets assignee; no chip clears it, and it
                    // survives a switch back to market or pool.
                    others.forEach { (id, name) ->
                        FilterChip(assignee == id, { assignee = id }, { Text(name) })
                    }
                }
                OutlinedTextField(
                    value = message, onValueChange = { message = it },
                    placeholder = { Text("Message (optional)") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                )
            }
            // Optional category on every posting kind, with inline quick-add.
            CategoryPicker(
                categories,
                categoryId,
                { categoryId = it },
                onAdd = { name ->
                    vm.addCategory(name) { created ->
                        if (created != null) categoryId = created
                    }
                },
            )
            // Optional due date for every kind.
            DueDatePicker(if (recurrence != null) "First due" else "Due", onChange = { dueAtMillis = it })
            // Recurrence only where it can mean something: standard public and mint-funded tasks.
            if (kind != "direct" && kind != "assigned") {
                // The picker only reports a value through onChange. Hiding it when the kind changes
                // does not reset the recurrence already chosen.
                RecurrencePicker(onChange = { recurrence = it })
            }
            // Points, assignee and the trimmed message are passed as they stand for every kind; a
            // blank message becomes null. Only recurrence is nulled here for direct and assigned,
            // because a recurrence chosen under market or pool outlives the hidden picker. The
            // sheet dismisses right after post returns, without waiting for any result.
            Button(
                onClick = {
                    vm.post(kind, title.trim(), points, dueAtMillis, assignee, message.trim().ifBlank { null },
                        recurrence = if (kind == "direct" || kind == "assigned") null else recurrence,
                        categoryId = categoryId)
                    onDismiss()
                },
                enabled = valid,
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            ) {
                // The recurring label can show only for market and pool, matching the recurrence
                // that post actually receives.
                Text(
                    when (kind) {
                        "direct" -> "Send offer"
                        "assigned" -> "Assign"
                        else -> if (recurrence != null) "Post recurring task" else "Post"
                    }
                )
            }
        }
    }
}

// Counter-offer: the recipient of an offer names a different price.
@Composable
fun CounterOfferDialog(offer: UiOffer, onDismiss: () -> Unit, onCounter: (Int) -> Unit) {
    // Starts from the offer's own price, so Send is enabled at once whenever offer.points is above
    // 0.
    var pointsText by remember { mutableStateOf(offer.points.toString()) }
    // Clearing the field gives 0 and disables Send. Send calls onCounter only; closing the dialog
    // is left to the caller.
    val points = pointsText.toIntOrNull() ?: 0
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onCounter(points) }, enabled = points > 0) {
                Text("Send")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Counter-offer") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Always quotes the original offer.points, not the price being typed.
                Text("They offered ${offer.points} LP for \"${offer.taskTitle}\". Name your price:")
                // Same digit filter and four-digit cap as the sheet, so a counter is at most 9999
                // LP.
                OutlinedTextField(
                    value = pointsText,
                    onValueChange = { pointsText = it.filter(Char::isDigit).take(4) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
            }
        },
    )
}
