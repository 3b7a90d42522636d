package com.gardevio.imonit.ui.model

// ---- Rewards ----

/** A reward as shown to the current member. */
data class UiReward(
    val id: String,
    val title: String,
    val description: String?,
    val cost: Int,
    val isPrivate: Boolean,
    val status: String,
    /** True if this reward was offered by me. */
    val offeredByMe: Boolean,
    val toMe: Boolean,
    val counterpartyName: String?,
    val approvals: Int,
    val needed: Int,
    val iApproved: Boolean,
    val affordable: Boolean,
    val canRedeem: Boolean,
)
