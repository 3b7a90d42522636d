/*
 * Renders the market screen body inside a caller's Box: one scrolling list with pending offers,
 * filterable available tasks and the caller's postings, plus a floating add button. State is
 * hoisted, so the list reads the passed State values and only writes to the MutableState holders,
 * leaving the parent to open the counter dialog or post sheet. Accept, decline, claim, approve and
 * cancel go straight to the view model.
 */
package com.gardevio.imonit.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.gardevio.imonit.ui.MainViewModel
import com.gardevio.imonit.ui.model.UiOffer
import com.gardevio.imonit.ui.model.UiTask

/**
 * Content of the `MarketScreen` pull-to-refresh box: the market list
 * and the floating button that opens the post sheet.
 */
@Composable
internal fun MarketScreenContent(
    offers: State<List<UiOffer>>,
    vm: MainViewModel,
    market: State<List<UiTask>>,
    myPostings: State<List<UiTask>>,
    counterFor: MutableState<UiOffer?>,
    filter: MutableState<String?>,
    showPostSheet: MutableState<Boolean>,
    scope: BoxScope,
) {
    // The BoxScope receiver supplies align for the button below, so callers must invoke this from
    // inside a Box.
    scope.apply {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            contentPadding = PaddingValues(bottom = 96.dp), // room for the FAB
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { SectionHeader("Market") }

            // --- Incoming offers to review ---
            if (offers.value.isNotEmpty()) {
                item { SectionHeader("Pending offers") }
                // Lazy list keys must be unique across the whole column, so offers and own
                // postings get prefixes that keep them apart from the bare task ids used for
                // available tasks.
                items(offers.value, key = { "offer-${it.id}" }) { offer ->
                    OfferCard(offer, { vm.respondOffer(offer.id, "accept") }, { vm.respondOffer(offer.id, "decline") }, onCounter = { counterFor.value = offer })
                }
            }

            // --- Available tasks to pick up, filterable by kind ---
            item { SectionHeader("Available tasks") }
            item { KindFilterRow(filter) }
            // A null filter shows every task; a kind such as "x" keeps only tasks whose kind
            // equals "x".
            val shown = if (filter.value == null) market.value else market.value.filter { it.kind == filter.value }
            if (shown.isEmpty()) {
                // Shown both when the market is empty and when the filter matches nothing.
                item { MarketEmptyState(filter) }
            }
            items(shown, key = { it.id }) { task -> MarketCard(task, "I'm on it!", onAction = { vm.claim(task) }) }

            // --- Postings the caller published ---
            val mine = myPostings.value
            // Unlike available tasks, this header is omitted when there are no postings.
            if (mine.isNotEmpty()) {
                item { SectionHeader("My postings") }
                items(mine, key = { "mine-${it.id}" }) { posting ->
                    PostingCard(posting, onApprove = { vm.approve(posting) }, onCancel = { vm.cancelTask(posting) })
                }
            }
        }
        // Declared after the list so it draws on top of it.
        FloatingActionButton(
            onClick = { showPostSheet.value = true },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(24.dp),
        ) { Text("+") }
    }
}
