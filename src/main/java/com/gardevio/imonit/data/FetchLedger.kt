/*
 * Loads ledger entries for `me` from remote; failures are not caught.
 */
package com.gardevio.imonit.data

import com.gardevio.imonit.data.remote.LedgerDto

internal suspend fun ServerFacade.fetchLedger(): List<LedgerDto> = remote.ledgerFor(me)
