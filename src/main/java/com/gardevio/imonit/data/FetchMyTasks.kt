/*
 * Loads the active tasks of `me` from remote, passing errors through.
 */
package com.gardevio.imonit.data

import com.gardevio.imonit.data.remote.TaskDto

internal suspend fun ServerFacade.fetchMyTasks(): List<TaskDto> = remote.myActiveTasks(me)
