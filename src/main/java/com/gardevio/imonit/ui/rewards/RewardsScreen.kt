/*
 * Shows the family rewards screen. It reads the server mode, reward list, balance and refresh flag
 * from MainViewModel as Compose state, so any emission redraws the screen. Outside server mode it
 * shows only a sign-in prompt. Otherwise it sorts the rewards into four sections by privacy,
 * status and the viewer's role. Each card's action calls back into the model, and changed lists
 * come back through the same flows. A local flag opens CreateRewardSheet, which gathers the fields
 * for a new reward and passes them to model.createReward.
 */
package com.gardevio.imonit.ui.rewards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.gardevio.imonit.ui.MainViewModel
import com.gardevio.imonit.ui.model.UiReward

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RewardsScreen(model: MainViewModel) {
    val serverMode by model.serverMode.collectAsState()
    val rewards by model.rewards.collectAsState()
    val balance by model.balance.collectAsState()
    val refreshing by model.refreshing.collectAsState()
    // Held with remember, so the flag survives recomposition but resets if the composable leaves
    // composition.
    var showCreate by remember { mutableStateOf(false) }

    // Returns before the refresh box and the create sheet are composed, so neither exists outside
    // server mode.
    if (!serverMode) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Rewards", style = MaterialTheme.typography.headlineMedium)
            Text(
                "Sign in to spend Life Points on family rewards",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        return
    }

    // Destructures the four filtered lists from an array in order. A reward matching none of the
    // filters, such as a private proposed reward not offered by me, appears in no section. An
    // active private reward that is both toMe and offeredByMe appears in two sections.
    val (proposed, active, privateToMe, offeredByMe) =
        arrayOf(
            rewards.filter { !it.isPrivate && it.status == "proposed" },
            rewards.filter { !it.isPrivate && it.status == "active" },
            rewards.filter { it.isPrivate && it.toMe && it.status == "active" },
            rewards.filter { it.isPrivate && it.offeredByMe },
        )

    // The spinner follows the model's refreshing flow rather than local state, so it stays visible
    // until the model clears the flag.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = model::refresh,
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the balance take the free width and pushes the button to the
                    // row's end.
                    Text("$balance LP", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
                    Button(onClick = { showCreate = true }) { Text("New reward") }
                }
            }
            // Checks the whole list, not the sections, so this message is absent whenever any
            // reward exists, even one that no section shows.
            if (rewards.isEmpty()) {
                item { Text("No rewards yet", color = MaterialTheme.colorScheme.secondary) }
            }
            if (proposed.isNotEmpty()) {
                item { SectionHeader("Waiting for approval") }
                // LazyColumn keys must be unique across all items, so each section prefixes the
                // id. This keeps a reward listed in two sections from colliding.
                items(proposed, key = { "prop-${it.id}" }) { reward ->
                    RewardCard(reward) {
                        // The button is always enabled. Whether the viewer may approve is left to
                        // approveReward.
                        Button(onClick = { model.approveReward(reward.id) }) { Text("Approve") }
                    }
                }
            }
            if (active.isNotEmpty()) {
                item { SectionHeader("Family rewards") }
                items(active, key = { "fam-${it.id}" }) { reward ->
                    RewardCard(reward) { RedeemButton(reward) { model.purchaseReward(reward.id) } }
                }
            }
            if (privateToMe.isNotEmpty()) {
                item { SectionHeader("Offered to you") }
                items(privateToMe, key = { "me-${it.id}" }) { reward ->
                    RewardCard(reward) { RedeemButton(reward) { model.purchaseReward(reward.id) } }
                }
            }
            if (offeredByMe.isNotEmpty()) {
                item { SectionHeader("Your offers") }
                items(offeredByMe, key = { "off-${it.id}" }) { reward ->
                    RewardCard(reward) {
                        // Own private offers can be removed in any status, since offeredByMe does
                        // not filter on status.
                        IconButton(onClick = { model.removeReward(reward.id) }) {
                            Icon(Icons.Default.Delete, contentDescription = "Remove", tint = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        }
    }

    if (showCreate) {
        CreateRewardSheet(model, onDismiss = { showCreate = false })
    }
}

@Composable
private fun RedeemButton(reward: UiReward, onClick: () -> Unit) {
    // Disabled when the reward is not affordable, with a label such as "Need 50 LP" instead of
    // "Redeem · 50".
    Button(onClick = onClick, enabled = reward.affordable) {
        Text(
            if (reward.affordable) "Redeem \u00b7 ${reward.cost}"
            else "Need ${reward.cost} LP"
        )
    }
}

@Composable
private fun SectionHeader(text: String) {
    // The top padding adds to the list's 8dp spacing to separate sections visually.
    Text(text, color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(top = 12.dp))
}

@Composable
private fun RewardCard(reward: UiReward, trailing: @Composable () -> Unit) {
    Card {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(reward.title, style = MaterialTheme.typography.bodyLarge)
                // Builds a one-line summary. For example, a private offer of cost 50 with a
                // counterparty gives "50 LP · for <name>", and a proposed reward with 2 of 3
                // approvals gives "50 LP · 2/3 approved".
                val sub = buildString {
                    append("${reward.cost} LP")
                    // The counterparty part needs both privacy and a non-null name, so it is
                    // omitted for private rewards without one.
                    if (reward.isPrivate && reward.counterpartyName != null) {
                        append(if (reward.offeredByMe) " \u00b7 for ${reward.counterpartyName}"
                               else " \u00b7 from ${reward.counterpartyName}")
                    }
                    if (reward.status == "proposed") {
                        append(" \u00b7 ${reward.approvals}/${reward.needed} approved")
                    }
                }
                Text(sub, color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall)
                // Null or blank descriptions add no line at all.
                reward.description?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
            // The caller's action goes after the weighted column, so it is pinned to the card's
            // end.
            trailing()
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CreateRewardSheet(model: MainViewModel, onDismiss: () -> Unit) {
    val members by model.members.collectAsState()
    val facade by model.facade.collectAsState()
    // Drops the current member so a private offer cannot target oneself. The entries are later
    // destructured as id and name.
    val others = members.filter { it.key != facade.myMemberId }

    // Field state lives inside the sheet. The sheet leaves composition when dismissed, so every
    // opening starts with empty fields and type "public".
    var type by remember { mutableStateOf("public") }
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var costText by remember { mutableStateOf("") }
    var counterpartyId by remember { mutableStateOf<String?>(null) }
    // Unparseable or empty text counts as 0, which fails the cost > 0 check. The digit-only,
    // five-character input keeps the value within 0 to 99999.
    val cost = costText.toIntOrNull() ?: 0
    // A private reward also needs someone to offer it to
    val valid = title.isNotBlank() && cost > 0 && (type != "private" || counterpartyId != null)

    // Swiping or tapping outside calls onDismiss, which clears the parent's flag and removes the
    // sheet.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("New reward", style = MaterialTheme.typography.titleLarge)

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = type == "public", onClick = { type = "public" },
                    label = { Text("Public") })
                FilterChip(selected = type == "private", onClick = { type = "private" },
                    label = { Text("Private") })
            }
            Text(
                if (type == "public") "Everyone can redeem it, but the whole family has to approve it first."
                else "A private deal \u2014 only you and the person you pick can see it.",
                color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall,
            )

            OutlinedTextField(value = title, onValueChange = { title = it },
                placeholder = { Text("Title") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(value = description, onValueChange = { description = it },
                placeholder = { Text("Description") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            // Non-digits are dropped and the text is cut to five characters. For example,
            // "12a345678" becomes "12345".
            OutlinedTextField(value = costText, onValueChange = { costText = it.filter(Char::isDigit).take(5) },
                label = { Text("Cost (LP)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(), singleLine = true)

            // Switching back to public hides the picker but keeps counterpartyId, which is still
            // passed to createReward.
            if (type == "private") {
                Text("Offer to whom?", style = MaterialTheme.typography.labelLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // All other members go in one non-scrolling row of chips, and tapping a chip
                    // selects that member.
                    others.forEach { (id, name) ->
                        FilterChip(selected = counterpartyId == id, onClick = { counterpartyId = id },
                            label = { Text(name) })
                    }
                }
            }

            // Sends the trimmed title and the description (null if blank). The sheet closes at
            // once, without waiting for any result from createReward.
            Button(
                onClick = {
                    model.createReward(type, title.trim(), cost, description.trim().ifBlank { null }, counterpartyId)
                    onDismiss()
                },
                enabled = valid,
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            ) { Text(if (type == "public") "Submit for approval" else "Make offer") }
        }
    }
}
