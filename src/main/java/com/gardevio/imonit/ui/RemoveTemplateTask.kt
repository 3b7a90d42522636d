/*
 * Passes the template id to facade.removeTemplate and returns its optional message unchanged.
 */
package com.gardevio.imonit.ui

import com.gardevio.imonit.data.TaskFacade

internal suspend fun removeTemplateTask(
    facade: TaskFacade,
    id: String,
): String? = facade.removeTemplate(id)
