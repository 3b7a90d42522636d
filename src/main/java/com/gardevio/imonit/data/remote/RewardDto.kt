package com.gardevio.imonit.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A reward row: kind "public" or "private"; counterparty_id is who a private reward is for. */
@Serializable
data class RewardDto(
    val id: String,
    val title: String,
    val description: String? = null,
    val cost: Int,
    val kind: String,
    val status: String,
    @SerialName("creator_id") val creatorId: String,
    @SerialName("counterparty_id") val counterpartyId: String? = null,
)
