package com.gardevio.imonit.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 제안의 서버 행 */
@Serializable
data class OfferDto(
    val id: String,
    @SerialName("task_id") val taskId: String,
    @SerialName("from_member_id") val fromMemberId: String,
    @SerialName("to_member_id") val toMemberId: String,
    val points: Int,
    val message: String? = null,
    val status: String
)
