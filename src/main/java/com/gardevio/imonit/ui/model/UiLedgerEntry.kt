/*
 * Holds one ledger line: label, amount, a separate positive flag and time.
 */
package com.gardevio.imonit.ui.model

data class UiLedgerEntry(
    val id: Long,
    val label: String,
    val amount: Int,
    val positive: Boolean,
    val timeMillis: Long,
)
