/*
 * Maps every item, whatever its value, to a null key.
 */
package com.gardevio.imonit.ui.today

private class DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?) = null
}
