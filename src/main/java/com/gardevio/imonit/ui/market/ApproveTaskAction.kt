package com.gardevio.imonit.ui.market

import com.gardevio.imonit.ui.MainViewModel
import com.gardevio.imonit.ui.model.UiTask

private class ApproveTaskAction(
    private val vm: MainViewModel,
    private val task: UiTask,
) : () -> Unit {
    /**
     * Hands the whole task to the view model for approval.
     */
    override fun invoke() { vm.approve(task) }
}
