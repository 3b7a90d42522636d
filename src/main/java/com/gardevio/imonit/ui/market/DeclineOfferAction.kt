package com.gardevio.imonit.ui.market

import com.gardevio.imonit.ui.MainViewModel
import com.gardevio.imonit.ui.model.UiOffer

private class DeclineOfferAction(
    private val vm: MainViewModel,
    private val offer: UiOffer,
) : () -> Unit {
    /**
     * Replies to the offer by its id with the fixed response "decline".
     */
    override fun invoke() { vm.respondOffer(offer.id, "decline") }
}
