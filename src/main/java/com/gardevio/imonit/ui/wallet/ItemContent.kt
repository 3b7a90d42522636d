/*
 * Composable item lambda for lazy lists that looks up the lot at each index and passes it to
 * LotRow.
 */
package com.gardevio.imonit.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.gardevio.imonit.ui.model.UiLot

class ItemContent(private val items: List<UiLot>) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, index: Int) {
        val lot = items[index]
        LotRow(lot)
    }
}
