/*
 * Forwards every argument, in order and unchanged, to facade.post; when run through runFacadeTask,
 * a null result emits no message.
 */
package com.gardevio.imonit.ui

import com.gardevio.imonit.data.TaskFacade
import com.gardevio.imonit.ui.model.Recurrence

internal suspend fun postTask(
    facade: TaskFacade,
    kind: String,
    title: String,
    points: Int,
    dueAt: Long?,
    assignee: String?,
    note: String?,
    rec: Recurrence?,
    categoryId: String?,
): String? = facade.post(kind, title, points, dueAt, assignee, note, rec, categoryId)
