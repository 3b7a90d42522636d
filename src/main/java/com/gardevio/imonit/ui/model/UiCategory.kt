package com.gardevio.imonit.ui.model

/** A family's task category. */
data class UiCategory(val id: String, val name: String)
