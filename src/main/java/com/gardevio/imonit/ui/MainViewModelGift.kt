package com.gardevio.imonit.ui

import com.gardevio.imonit.data.TaskFacade

/** Gift an amount to another member. */
internal suspend fun TaskFacade.gift(toMemberId: String, amount: Int, note: String): String? = gift(toMemberId, amount, note)
