/*
 * Marks a task done on the server and returns the message to show, or null when nothing was sent.
 */
package com.gardevio.imonit.data

import com.gardevio.imonit.ui.model.UiTask

suspend fun ServerFacade.completeTaskRequest(task: UiTask): String? {
    when (task.kind) {
        "self" -> {
            val earned = remote.completeSelfTask(task.id)
            // Zero or less earned LP yields the no-LP message.
            return if (earned > 0) "Crushed it! +$earned LP 🎉" else "Done! Daily minting cap reached — no LP this time"
        }
        else -> if (task.status == "accepted") remote.submitCompletion(task.id) else return null
    }
    return if (task.creatorId == me) {
        "Crushed it! +${task.points} LP 🎉"
    } else {
        "Marked done — waiting for ${task.creatorName ?: "the poster"} to approve"
    }
}
