package com.gardevio.imonit.ui.market

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class EmptyFilterMessage(private val filter: MutableState<String?>) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        // Reading the state here recomposes the message whenever a chip changes the filter.
        val current = filter.value
        // Null, or any value other than "market" or "pool", gets the combined message.
        val message = when (current) {
            "market" -> "No open bounties right now"
            "pool" -> "Nothing in the family pool right now"
            else -> "No open bounties or pool tasks right now"
        }
        Text(
            text = message,
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
