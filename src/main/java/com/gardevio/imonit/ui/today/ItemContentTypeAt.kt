/*
 * Turns an index into the content type of the item at that position.
 */
package com.gardevio.imonit.ui.today

private class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
