package com.gardevio.imonit.ui.market

import com.gardevio.imonit.ui.MainViewModel
import com.gardevio.imonit.ui.model.UiOffer

private class AcceptOfferAction(
    private val vm: MainViewModel,
    private val offer: UiOffer,
) : () -> Unit {
    /**
     * Replies to the offer by its id with the fixed response "accept".
     */
    override fun invoke() { vm.respondOffer(offer.id, "accept") }
}
