/*
 * Holds one member's emoji reaction to a feed event; all three JSON keys must be present.
 */
package com.gardevio.imonit.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeedReactionDto(
    @SerialName("event_id") val eventId: Long,
    @SerialName("member_id") val memberId: String,
    val emoji: String,
)
