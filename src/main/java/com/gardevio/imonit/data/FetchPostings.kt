/*
 * Loads `me`'s postings as task DTOs from remote; failures propagate.
 */
package com.gardevio.imonit.data

import com.gardevio.imonit.data.remote.TaskDto

internal suspend fun ServerFacade.fetchPostings(): List<TaskDto> = remote.myPostings(me)
