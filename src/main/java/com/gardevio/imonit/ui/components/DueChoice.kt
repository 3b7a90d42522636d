package com.gardevio.imonit.ui.components

/** The due-date options a user can choose from. */
internal enum class DueChoice {
    NONE,
    TODAY,
    TOMORROW,
    /**
     * This constant carries no date value, only which option was chosen.
     */
    PICKED,
}
