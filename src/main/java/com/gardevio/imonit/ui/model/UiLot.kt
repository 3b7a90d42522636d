package com.gardevio.imonit.ui.model

/** A points lot with its earned and expiry times. */
data class UiLot(
    val id: String,
    val amount: Int,
    val minted: Boolean,
    val earnedAtMillis: Long,
    val expiresAtMillis: Long,
)
