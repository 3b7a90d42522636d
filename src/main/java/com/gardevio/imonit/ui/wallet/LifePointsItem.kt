/*
 * Renders a lazy-list card with the Life Points balance, an optional legend that splits the total
 * into minted and earned amounts, and a bar showing today's minting against the daily cap. The
 * minted and earned totals are fixed when the item is built. The balance and today's minted amount
 * are read from State objects while composing, so changes to them redraw the card.
 */
package com.gardevio.imonit.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.gardevio.imonit.data.EconomyDefaults.DAILY_MINT_CAP

/**
 * Lazy list item showing the Life Points balance card with breakdown legend
 * and minting progress.
 */
class LifePointsItem(
    private val mintedTotal: Int,
    private val earnedTotal: Int,
    private val mintedTodayState: State<Int>,
    private val balanceState: State<Int>,
) {
    /**
     * Because this is an operator extension on LazyItemScope, code inside an item block can draw
     * the card by calling the instance like a function.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Card {
            Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
                Text(
                    "Life Points",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.secondary
                )
                // Reading balanceState.value here subscribes this composable to balance changes.
                Text(
                    "${balanceState.value} LP",
                    style = MaterialTheme.typography.displayMedium,
                    color = MaterialTheme.colorScheme.primary
                )

                // Breakdown legend
                if (mintedTotal + earnedTotal > 0) {
                    // Shown only when the two totals add up to more than zero, so a card with no
                    // history skips the legend.
                    Row(
                        modifier = Modifier.padding(top = 8.dp),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // Minted uses the tertiary colour, while earned uses primary, the same
                        // colour as the balance figure.
                        LegendDot(
                            MaterialTheme.colorScheme.tertiary,
                            "$mintedTotal minted · 30-day"
                        )
                        LegendDot(
                            MaterialTheme.colorScheme.primary,
                            "$earnedTotal earned · 60-day"
                        )
                    }
                }

                // Progress bar for Minting cap
                LinearProgressIndicator(
                    progress = { (mintedTodayState.value.toFloat() / DAILY_MINT_CAP).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 4.dp)
                )
                // The bar above clamps today's fraction to 0..1, but this text prints the
                // unclamped amount. Past the cap, the bar stays full while the number keeps
                // rising.
                Text(
                    "Minted today: ${mintedTodayState.value} / $DAILY_MINT_CAP LP",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.secondary
                )
            }
        }
    }
}
