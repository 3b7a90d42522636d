/*
 * Forwards the offer id, action string and nullable counter to facade.respondOffer, returning its
 * message.
 */
package com.gardevio.imonit.ui

import com.gardevio.imonit.data.TaskFacade

internal suspend fun respondOfferTask(
    facade: TaskFacade,
    id: String,
    action: String,
    counter: Int?,
): String? = facade.respondOffer(id, action, counter)
