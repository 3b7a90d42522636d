package com.gardevio.imonit.ui.model

/** One row of the report: a member's count in a category. */
data class UiReportRow(
    val category: String,
    val memberName: String,
    val done: Int,
    val points: Int,
)
