package com.gardevio.imonit.ui.rewards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.FloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.gardevio.imonit.ui.MainViewModel
import com.gardevio.imonit.ui.model.UiReward

/** The scrollable body of the Rewards screen and its reward sections. */
internal class RewardsScreenContent(
    private val balance: State<Int>,
    private val rewards: State<List<UiReward>>,
    private val proposed: List<UiReward>,
    private val familyStore: List<UiReward>,
    private val forMe: List<UiReward>,
    private val offering: List<UiReward>,
    private val vm: MainViewModel,
    private val showCreate: MutableState<Boolean>,
) {
    /**
     * The BoxScope receiver provides align for the button, which is drawn after the list and so
     * sits above it.
     */
    @Composable
    fun BoxScope.Content() {
        // The 96.dp bottom padding exceeds the button's 56.dp plus its 24.dp margin (80.dp), so
        // the last card can scroll clear of it.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(bottom = 96.dp),
        ) {
            item { BalanceHeader(balance = balance) }
            // Reads the full reward list, not the section lists, to decide on the empty state.
            if (rewards.value.isEmpty()) item { EmptyRewards() }

            // A section's header is emitted only when the section has entries.
            if (proposed.isNotEmpty()) {
                item { ProposedHeader() }
                // Keys carry a per-section prefix so one reward id can appear in several sections
                // without clashing. LazyColumn rejects duplicate keys, so ids must still be unique
                // within each list.
                items(proposed.size, key = { "prop-${proposed[it].id}" }) { i ->
                    val r = proposed[i]
                    RewardCard(r) { RewardActions(r, vm) }
                }
            }

            if (familyStore.isNotEmpty()) {
                item { FamilyHeader() }
                items(familyStore.size, key = { "fam-${familyStore[it].id}" }) { i ->
                    val r = familyStore[i]
                    RewardCard(r) { RewardActions(r, vm) }
                }
            }
            if (forMe.isNotEmpty()) {
                item { ForMeHeader() }
                items(forMe.size, key = { "me-${forMe[it].id}" }) { i ->
                    val r = forMe[i]
                    RewardCard(r) { RewardActions(r, vm) }
                }
            }
            if (offering.isNotEmpty()) {
                item { OfferingHeader() }
                items(offering.size, key = { "off-${offering[it].id}" }) { i ->
                    val r = offering[i]
                    RewardCard(r) { RewardActions(r, vm) }
                }
            }
        }

        // Floating button that sets showCreate.
        FloatingActionButton(
            onClick = { showCreate.value = true },
            modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp),
        ) { AddIcon() }
    }
}
