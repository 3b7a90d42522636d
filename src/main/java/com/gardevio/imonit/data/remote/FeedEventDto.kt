/*
 * Holds one feed event decoded from JSON; payload stays a raw JSON object.
 */
package com.gardevio.imonit.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A missing actor_id key decodes to null.
 */
@Serializable
data class FeedEventDto(
    val id: Long,
    val kind: String,
    @SerialName("actor_id") val actorId: String? = null,
    val payload: JsonObject,
    @SerialName("created_at") val createdAt: String,
)
