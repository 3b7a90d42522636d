/*
 * Holds one feed event as plain display values: actor, optional task and title, points, text, time
 * and reaction tallies.
 */
package com.gardevio.imonit.ui.model

data class UiFeedEvent(
    val id: Long,
    val kind: String,
    val actorId: String?,
    val actorName: String,
    val taskId: String?,
    val title: String?,
    val points: Int,
    val text: String,
    val action: String,
    val timeMillis: Long,
    val reactionCounts: Map<String, Int>,
    val myReactions: Set<String>,
)
