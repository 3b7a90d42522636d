package com.gardevio.imonit.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Per-member completion and point totals for a category. */
@Serializable
data class CategoryReportDto(
    @SerialName("category_name") val categoryName: String,
    @SerialName("member_id") val memberId: String,
    @SerialName("member_name") val memberName: String,
    val done: Long,
    val points: Long,
)
