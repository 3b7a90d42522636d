package com.gardevio.imonit.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A task row; due_at stays a raw ISO string. */
@Serializable
data class TaskDto(
    val id: String,
    val title: String,
    val kind: String,
    val status: String,
    val points: Int,
    @SerialName("due_at") val dueAt: String? = null,
    @SerialName("template_id") val templateId: String? = null,
    @SerialName("creator_id") val creatorId: String,
    @SerialName("doer_id") val doerId: String? = null,
    @SerialName("category_id") val categoryId: String? = null,
)
