package com.gardevio.imonit.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A lot of points with what is left of it; source "minted" marks minted points. */
@Serializable
data class LotDto(
    val id: String,
    @SerialName("amount_remaining") val amountRemaining: Int,
    val source: String,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
)
