package com.gardevio.imonit.ui.market

class ItemsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The type comes from the item at this index. An out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
