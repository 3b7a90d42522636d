/*
 * Three possible outcomes: a minted amount, the cap reached, or already done.
 */
package com.gardevio.imonit.data

sealed interface CompleteResult {
    data class Minted(val amount: Int) : CompleteResult
    data object CapReached : CompleteResult
    data object AlreadyDone : CompleteResult
}
