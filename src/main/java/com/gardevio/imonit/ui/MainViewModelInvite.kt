package com.gardevio.imonit.ui

import com.gardevio.imonit.data.TaskFacade

/** Send an invite by email. */
internal suspend fun TaskFacade.invite(email: String): String? = invite(email)
