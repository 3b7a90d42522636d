package com.gardevio.imonit.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** templates 行 DTO。recurrence/next_due_at 以原始 JSON/字符串保存，不解析。 */
@Serializable
data class TemplateDto(
    val id: String,
    @SerialName("creator_id") val creatorId: String,
    val kind: String = "self",
    val title: String,
    val points: Int? = null,
    val recurrence: JsonObject,
    @SerialName("next_due_at") val nextDueAt: String,
    @SerialName("is_active") val isActive: Boolean,
    @SerialName("category_id") val categoryId: String? = null,
)
