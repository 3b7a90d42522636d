package com.gardevio.imonit.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/** A solo-mode task; kind and status use the server's words ("self"; "open", "completed", "cancelled"). */
@Entity(tableName = "tasks")
data class TaskEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val templateId: String? = null,
    val title: String,
    val notes: String? = null,
    val kind: String = "self",
    val status: String = "open",
    val points: Int,
    val dueAt: Long? = null,
    val completedAt: Long? = null,
)
