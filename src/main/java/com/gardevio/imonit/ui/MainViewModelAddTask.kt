package com.gardevio.imonit.ui

import com.gardevio.imonit.data.TaskFacade
import com.gardevio.imonit.ui.model.Recurrence

// ─── Self tasks ─────────────────────────────────────────────────────────────

internal suspend fun TaskFacade.addTask(
    title: String, dueAt: Long?, recurrence: Recurrence, categoryId: String,
): String? = addSelfTask(title, dueAt, recurrence, categoryId)
