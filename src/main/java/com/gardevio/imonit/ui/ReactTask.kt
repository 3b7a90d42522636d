/*
 * Passes eventId, emoji and the on flag straight to facade.react, returning its optional message.
 */
package com.gardevio.imonit.ui

import com.gardevio.imonit.data.TaskFacade

internal suspend fun reactTask(
    facade: TaskFacade,
    eventId: Long,
    emoji: String,
    on: Boolean,
): String? = facade.react(eventId, emoji, on)
