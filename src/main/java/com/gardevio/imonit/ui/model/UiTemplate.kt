package com.gardevio.imonit.ui.model

/** A preset for habit creation. */
data class UiTemplate(val id: String, val title: String, val schedule: String)
