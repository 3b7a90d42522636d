package com.gardevio.imonit.data

import com.gardevio.imonit.data.remote.RewardDto

import kotlin.coroutines.cancellation.CancellationException

/**
 * Any failure becomes an empty list, same as having no rewards.
 */
internal suspend fun ServerFacade.fetchRewards(): List<RewardDto> = try {
    remote.rewards()
} catch (e: CancellationException) {
    // A cancelled caller stops here instead of carrying on with an empty list.
    throw e
} catch (_: Throwable) {
    emptyList()
}
