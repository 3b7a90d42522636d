/*
 * Loads reward approvals, and any failure is turned into an empty list.
 */
package com.gardevio.imonit.data

import com.gardevio.imonit.data.remote.RewardApprovalDto

suspend fun ServerFacade.fetchRewardApprovals(): List<RewardApprovalDto> =
    runCatching { remote.rewardApprovals() }.getOrElse { emptyList() }
