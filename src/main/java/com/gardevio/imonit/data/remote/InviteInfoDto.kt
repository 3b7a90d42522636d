/*
 * Maps invite JSON, with snake_case key family_name, to name and email.
 */
package com.gardevio.imonit.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InviteInfoDto(
    @SerialName("family_name") val familyName: String,
    val email: String
)
