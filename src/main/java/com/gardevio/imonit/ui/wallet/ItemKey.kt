package com.gardevio.imonit.ui.wallet

// Maps a list index to the key of the item at that index.
class ItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Throws when index is outside items; the result may be null if key returns null.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
