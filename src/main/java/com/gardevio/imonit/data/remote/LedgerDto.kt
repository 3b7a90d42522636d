/*
 * Maps one ledger entry from snake_case JSON; absent note or counterparty_id keys decode as null,
 * and created_at stays unparsed text.
 */
package com.gardevio.imonit.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LedgerDto(
    val id: Long,
    @SerialName("member_id") val memberId: String,
    val type: String,
    val amount: Int,
    val note: String? = null,
    @SerialName("counterparty_id") val counterpartyId: String? = null,
    @SerialName("created_at") val createdAt: String
)
