package com.gardevio.imonit.ui.wallet

// Maps a list index to the content type of the item at that index.
class ItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * Throws when index is outside items; null comes back whenever contentType returns null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
