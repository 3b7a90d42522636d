package com.gardevio.imonit.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A family member's row; notif_prefs holds the stored boolean opt-ins, or null. */
@Serializable
data class MemberDto(
    val id: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("notif_prefs") val notifPrefs: JsonObject? = null,
)
