/*
 * Posts a task of the given kind and returns the confirmation message to show. Market and pool
 * kinds with a recurrence become recurring templates. Assigned tasks are created without points
 * and keep the due time as given. Every other kind is a one-off task whose due time is moved to
 * the end of its day.
 */
package com.gardevio.imonit.data

import com.gardevio.imonit.ui.model.Recurrence

suspend fun ServerFacade.postTaskRequest(
    recurrence: Recurrence?, kind: String, title: String, dueAtMillis: Long?,
    points: Int, categoryId: String?, assigneeId: String?, message: String?,
): String = when {
    // A recurrence on any other kind is ignored, and the task is posted once through the branches
    // below.
    recurrence != null && (kind == "market" || kind == "pool") -> {
        remote.createTemplate(
            title = title,
            rule = recurrence.toJson(),
            firstDueAt = firstDueMillis(dueAtMillis, recurrence).toIso(),
            actionKind = kind,
            points = points,
            categoryId = categoryId,
        )
        if (kind == "market") "Recurring bounty scheduled · $points LP"
        else "Recurring pool task scheduled · $points LP"
    }
    kind == "assigned" -> {
        // Assigned tasks carry no points.
        remote.createTask(
            kind = kind,
            title = title,
            points = null,
            dueAt = dueAtMillis?.toIso(),
            assigneeId = assigneeId,
            message = message,
            categoryId = categoryId,
        )
        // Looks up the assignee's display name in the members map, and the message falls back to
        // "them" when there is none.
        val who = assigneeId?.let { members.value[it] }
        "Assigned to ${who ?: "them"} — they can accept or decline"
    }
    else -> {
        remote.createTask(
            kind = kind,
            title = title,
            points = points,
            // the due date is moved to the end of that day
            dueAt = dueAtMillis?.let { endOfDayMillis(it).toIso() },
            assigneeId = assigneeId,
            message = message,
            categoryId = categoryId,
        )
        when (kind) {
            "market" -> "Bounty posted · $points LP"
            "pool" -> "Added to the family pool · $points LP"
            else -> "Offer sent to ${assigneeId?.let { members.value[it] } ?: "them"}"
        }
    }
}
