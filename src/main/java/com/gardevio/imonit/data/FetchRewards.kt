package com.gardevio.imonit.data

import com.gardevio.imonit.data.remote.RewardDto

/**
 * Any failure becomes an empty list, same as having no rewards.
 */
internal suspend fun ServerFacade.fetchRewards(): List<RewardDto> = try {
    remote.rewards()
} catch (_: Throwable) {
    emptyList()
}
