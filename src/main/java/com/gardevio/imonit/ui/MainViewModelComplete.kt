package com.gardevio.imonit.ui

import com.gardevio.imonit.data.TaskFacade
import com.gardevio.imonit.ui.model.UiTask

/** Mark a task as completed. */
internal suspend fun TaskFacade.complete(task: UiTask): String? = complete(task)
