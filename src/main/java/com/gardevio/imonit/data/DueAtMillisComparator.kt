package com.gardevio.imonit.data

import com.gardevio.imonit.ui.model.UiTask

/** Orders tasks by `UiTask.dueAtMillis` using the given comparator. */
class DueAtMillisComparator<T>(
    private val comparator: Comparator<in Long?>,
) : Comparator<UiTask> {
    /**
     * Pass reverseOrder() for latest-due first; equal due times return 0.
     */
    override fun compare(a: UiTask, b: UiTask): Int =
        comparator.compare(a.dueAtMillis, b.dueAtMillis)
}
