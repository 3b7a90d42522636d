/*
 * Looks up the task at a list index and returns its non-null key.
 */
package com.gardevio.imonit.ui.market

import com.gardevio.imonit.ui.model.UiTask

class TaskItemKey(private val key: Function1<UiTask, Any>, private val items: List<UiTask>) :
    Function1<Int, Any> {

    override operator fun invoke(index: Int): Any {
        // An out-of-range index throws from the list lookup before key runs.
        return key(items[index])
    }
}
