/*
 * Turns an index into the non-null key of the item there.
 */
package com.gardevio.imonit.ui.today

private class ItemKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
