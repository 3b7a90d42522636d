package com.gardevio.imonit.ui

import com.gardevio.imonit.data.TaskFacade
import com.gardevio.imonit.ui.model.UiTask

/** Cancel a task. */
internal suspend fun TaskFacade.cancelTask(task: UiTask): String? = cancelTask(task.id)
