/*
 * Loads open market tasks from remote; unlike fetchLots, errors reach callers.
 */
package com.gardevio.imonit.data

import com.gardevio.imonit.data.remote.TaskDto

internal suspend fun ServerFacade.fetchMarketTasks(): List<TaskDto> = remote.openMarketTasks()
