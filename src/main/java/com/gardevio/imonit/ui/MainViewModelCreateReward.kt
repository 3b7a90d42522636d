package com.gardevio.imonit.ui

import com.gardevio.imonit.data.TaskFacade

/** Create a reward item. */
internal suspend fun TaskFacade.createReward(kind: String, title: String, cost: Int, description: String, counterpartyId: String): String? = createReward(kind, title, cost, description, counterpartyId)
