/*
 * Singleton function that ignores its item and always returns null.
 */
package com.gardevio.imonit.ui.market

object NoItemKey : Function1<Any, Void?> {

    override operator fun invoke(item: Any): Nothing? {
        return null
    }
}
