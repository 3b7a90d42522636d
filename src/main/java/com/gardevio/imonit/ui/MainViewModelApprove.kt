package com.gardevio.imonit.ui

import com.gardevio.imonit.data.TaskFacade
import com.gardevio.imonit.ui.model.UiTask

/** Approves the given task. */
internal suspend fun TaskFacade.approve(task: UiTask): String? = approve(task.id)
