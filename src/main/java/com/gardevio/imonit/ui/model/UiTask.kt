package com.gardevio.imonit.ui.model

// ---- Tasks ----

/** A task as shown in the UI. */
data class UiTask(
    val id: String,
    val title: String,
    val kind: String,
    val status: String,
    val points: Int,
    val dueAtMillis: Long?,
    /** Non-null means this task was spawned from a template. */
    val templateId: String?,
    /** Household member id of whoever created this task. */
    val creatorId: String?,
    /** Household member id currently assigned to do this task. */
    val doerId: String?,
    /** Resolved display name of the creator, or null if unresolvable. */
    val creatorName: String? = null,
    /** Resolved display name of the doer, or null if unassigned or unresolvable. */
    val doerName: String? = null,
    /** Resolved name of the task's category; null when uncategorized. */
    val categoryName: String? = null,
)
