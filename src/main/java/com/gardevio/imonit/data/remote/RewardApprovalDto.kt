package com.gardevio.imonit.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 보상 승인 대상 행 (보상 id + 멤버 id) */
@Serializable
data class RewardApprovalDto(
    @SerialName("reward_id") val rewardId: String,
    @SerialName("member_id") val memberId: String
)
