/*
 * Defines one task_templates row: it gets a random UUID id unless one is given, is active by
 * default, and has nullable notes and monthDay.
 */
package com.gardevio.imonit.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "task_templates")
data class TemplateEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val title: String,
    val notes: String? = null,
    val freq: String,
    val intervalN: Int = 1,
    val weekdays: String = "",
    val monthDay: Int? = null,
    val nextDueAt: Long,
    val isActive: Boolean = true
)
