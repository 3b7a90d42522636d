package com.gardevio.imonit.ui.model

// ---- Offers ----

/** A task offer from another member. */
data class UiOffer(
    val id: String,
    val taskTitle: String,
    val fromName: String,
    val points: Int,
    val message: String?,
    /** Kind of the offered task; defaults to "direct". */
    val taskKind: String = "direct",
)
