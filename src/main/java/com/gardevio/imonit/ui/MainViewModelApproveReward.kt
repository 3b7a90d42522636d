package com.gardevio.imonit.ui

import com.gardevio.imonit.data.TaskFacade

/** Approve a reward. */
internal suspend fun TaskFacade.approveReward(id: String): String? = approveReward(id)
