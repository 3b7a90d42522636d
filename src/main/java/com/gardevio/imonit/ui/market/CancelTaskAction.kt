package com.gardevio.imonit.ui.market

import com.gardevio.imonit.ui.MainViewModel
import com.gardevio.imonit.ui.model.UiTask

private class CancelTaskAction(
    private val vm: MainViewModel,
    private val task: UiTask,
) : () -> Unit {
    /**
     * Hands the whole task to the view model for cancelling.
     */
    override fun invoke() { vm.cancelTask(task) }
}
