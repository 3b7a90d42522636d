/*
 * Looks up the task at a list index and returns the wrapped function's possibly null result.
 */
package com.gardevio.imonit.ui.market

import com.gardevio.imonit.ui.model.UiTask

class TaskContentType(
    private val contentType: Function1<UiTask, Any?>,
    private val items: List<UiTask>
) : Function1<Int, Any?> {

    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
