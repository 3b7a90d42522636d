/*
 * Hands the whole preference map to facade.setNotifPrefs and returns its optional message
 * unchanged.
 */
package com.gardevio.imonit.ui

import com.gardevio.imonit.data.TaskFacade

internal suspend fun setNotifPrefsTask(
    facade: TaskFacade,
    prefs: Map<String, Boolean>,
): String? = facade.setNotifPrefs(prefs)
