package com.gardevio.imonit.data

import com.gardevio.imonit.data.remote.TemplateDto

/**
 * Fetches the current member's templates from the server.
 */
internal suspend fun ServerFacade.fetchTemplates(): List<TemplateDto> = remote.myTemplates(me)
