/*
 * Adds or removes the user's emoji reaction on an event, and always returns null.
 */
package com.gardevio.imonit.data

suspend fun ServerFacade.reactRequest(add: Boolean, eventId: Long, emoji: String): String? {
    if (add) remote.addReaction(eventId, me, emoji) else remote.removeReaction(eventId, me, emoji)
    return null
}
