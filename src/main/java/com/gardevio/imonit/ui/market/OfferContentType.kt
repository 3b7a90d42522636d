/*
 * Maps a list index to the offer stored there and returns the wrapped function's result for it.
 */
package com.gardevio.imonit.ui.market

import com.gardevio.imonit.ui.model.UiOffer

class OfferContentType(
    private val contentType: Function1<UiOffer, Any?>,
    private val items: List<UiOffer>
) : Function1<Int, Any?> {

    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
