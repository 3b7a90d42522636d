package com.gardevio.imonit.ui.market

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import com.gardevio.imonit.ui.MainViewModel
import com.gardevio.imonit.ui.model.UiOffer

class OfferItemContent(
    private val items: List<UiOffer>,
    private val vm: MainViewModel,
    private val counterFor: MutableState<String?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override operator fun invoke(`$this$items`: LazyItemScope, index: Int, `$composer`: Composer, `$changed`: Int) {
        var `it`: UiOffer = items.get(index)
        // Callbacks are remembered per view model and offer
        val onAccept: Function0<Unit> =
            `$composer`.cache(`$composer`.changedInstance(vm) or `$composer`.changed(`it`)) { AcceptOffer(vm, `it`) }
        val onDecline: Function0<Unit> =
            `$composer`.cache(`$composer`.changedInstance(vm) or `$composer`.changed(`it`)) { DeclineOffer(vm, `it`) }
        val onCounter: Function0<Unit> =
            `$composer`.cache(`$composer`.changed(`it`)) { OfferCounter(`it`, counterFor) }
        MarketScreenKt.OfferCard(`it`, onAccept, onDecline, onCounter, `$composer`, 0)
    }
}
