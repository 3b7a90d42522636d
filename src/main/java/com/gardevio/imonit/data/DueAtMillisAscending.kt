/*
 * Sorts UiTask values by due time, earliest first; through compareValues, a null dueAtMillis would
 * sort before any number.
 */
package com.gardevio.imonit.data

import com.gardevio.imonit.ui.model.UiTask

import kotlin.comparisons.compareValues

/** Orders tasks by ascending `UiTask.dueAtMillis`. */
class DueAtMillisAscending<T> : Comparator<UiTask> {
    override fun compare(a: UiTask, b: UiTask): Int =
        compareValues(a.dueAtMillis, b.dueAtMillis)
}
