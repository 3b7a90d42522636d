package com.gardevio.imonit.ui.market

import com.gardevio.imonit.ui.MainViewModel
import com.gardevio.imonit.ui.model.UiTask

private class ClaimTaskAction(
    private val vm: MainViewModel,
    private val task: UiTask,
) : () -> Unit {
    /**
     * Passes the whole task, not its id, to the view model.
     */
    override fun invoke() { vm.claim(task) }
}
