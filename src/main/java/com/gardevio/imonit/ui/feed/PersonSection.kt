package com.gardevio.imonit.ui.feed

import com.gardevio.imonit.ui.model.UiFeedEvent

/**
 * A member's section of the feed: their completions plus this week's completion count and
 * points ([weekCount], [weekPoints]).
 */
internal data class PersonSection(
    val memberId: String,
    val name: String,
    val completions: List<UiFeedEvent>,
    val weekCount: Int,
    val weekPoints: Int,
)
