/*
 * Function object that ignores its item and always returns null.
 */
package com.gardevio.imonit.ui.wallet

object DefaultItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
