package com.gardevio.imonit.ui

// ─── Category management ──────────────────────────────────────────────────

/** Adds a category and hands its id to [onCreated]. */
internal suspend fun MainViewModel.addCategory(name: String, onCreated: (String?) -> Unit) {
    val id = facadeFlow.value.addCategory(name)
    // Runs only after the add returns; an exception skips the callback.
    onCreated(id)
}
