package com.gardevio.imonit.data

import com.gardevio.imonit.data.remote.LotDto

import kotlin.coroutines.cancellation.CancellationException

/**
 * Any failure yields an empty list, indistinguishable from having no lots.
 */
internal suspend fun ServerFacade.fetchLots(): List<LotDto> = try {
    remote.myLots(me)
} catch (e: CancellationException) {
    // A cancelled caller stops here instead of carrying on with an empty list.
    throw e
} catch (_: Throwable) {
    emptyList()
}
