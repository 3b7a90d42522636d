/*
 * Creates a self task on the server, either one-off or as a recurring template, and returns a
 * confirmation string.
 */
package com.gardevio.imonit.data

import com.gardevio.imonit.ui.model.Recurrence

suspend fun ServerFacade.addSelfTaskRequest(
    recurrence: Recurrence?, title: String, anchorMillis: Long?, categoryId: String?
): String {
    if (recurrence == null) {
        remote.createTask(
            kind = "self",
            title = title,
            points = null,
            dueAt = anchorMillis?.toIso(),
            assigneeId = null,
            message = null,
            categoryId = categoryId,
        )
        return "Task added"
    }
    // A recurring task goes in as a template, and a null anchor is still passed to firstDueMillis.
    remote.createTemplate(
        title = title,
        rule = recurrence.toJson(),
        firstDueAt = firstDueMillis(anchorMillis, recurrence).toIso(),
        categoryId = categoryId,
    )
    return "Recurring task added"
}
