package com.gardevio.imonit.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

/**
 * Chips act as a single-choice group. Each click overwrites the shared filter, so at most one chip
 * shows as selected.
 */
private class MarketFilterChips(private val filter: MutableState<String?>) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A null filter shows both bounties and pool tasks
            FilterChip(
                selected = filter.value == null,
                onClick = { filter.value = null },
                label = { Text("All") }
            )
            // "market" and "pool" must match the keys EmptyFilterMessage checks, or it falls back
            // to the combined text.
            FilterChip(
                selected = filter.value == "market",
                onClick = { filter.value = "market" },
                label = { Text("Market") }
            )
            FilterChip(
                selected = filter.value == "pool",
                onClick = { filter.value = "pool" },
                label = { Text("Pool") }
            )
        }
    }
}
