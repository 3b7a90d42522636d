/*
 * Function object that always returns null, whatever item it is given.
 */
package com.gardevio.imonit.ui.wallet

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
