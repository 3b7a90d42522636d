package com.gardevio.imonit.data

import com.gardevio.imonit.data.remote.LotDto

/**
 * Any failure yields an empty list, indistinguishable from having no lots.
 */
internal suspend fun ServerFacade.fetchLots(): List<LotDto> = try {
    remote.myLots(me)
} catch (_: Throwable) {
    emptyList()
}
