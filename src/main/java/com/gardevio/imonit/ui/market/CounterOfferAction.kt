package com.gardevio.imonit.ui.market

import androidx.compose.runtime.MutableState
import com.gardevio.imonit.ui.model.UiOffer

private class CounterOfferAction(
    private val offer: UiOffer,
    private val counterFor: MutableState<UiOffer?>,
) : () -> Unit {
    /**
     * Only sets the counter target. Nothing goes to the view model here.
     */
    override fun invoke() { counterFor.value = offer }
}
