package com.gardevio.imonit.ui.market

class ItemsKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Keys come from the item, not its index. An out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
