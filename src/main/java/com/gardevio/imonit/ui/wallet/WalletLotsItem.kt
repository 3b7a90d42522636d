/*
 * Builds a wallet card with a heading, a caption about a 60-day expiry forecast, a chart of the
 * lots and three axis labels below it. Reading lots.value during composition makes the card
 * recompose whenever the state's list changes.
 */
package com.gardevio.imonit.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.gardevio.imonit.ui.model.UiLot

@Composable
internal fun WalletLotsItem(lots: State<List<UiLot>>) {
    Card(Modifier.padding(top = 12.dp)) {
        Column(
            Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "If you don't spend it…",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.labelLarge,
            )
            Text(
                "Your balance over the next 60 days as points expire",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // The chart gets the current list. Height comes before padding in the chain, so the
            // whole slot is 120 dp and the chart draws in the 108 dp left below the 12 dp top
            // inset.
            ForecastChart(
                lots.value,
                Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .padding(top = 12.dp),
            )
            Row(
                Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // SpaceBetween puts Today at the left edge and +60 days at the right edge, with
                // +30 days centred between them. These labels are fixed text and are not derived
                // from the lots.
                listOf("Today", "+30 days", "+60 days").forEach { label ->
                    Text(
                        label,
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
