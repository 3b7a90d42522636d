package com.gardevio.imonit.ui

import com.gardevio.imonit.data.TaskFacade
import com.gardevio.imonit.ui.model.UiTask

/** Claims a task. */
internal suspend fun TaskFacade.claim(task: UiTask): String? = claim(task.id)
