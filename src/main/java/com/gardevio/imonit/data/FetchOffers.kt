/*
 * Loads offers pending for `me` from remote; exceptions reach the caller.
 */
package com.gardevio.imonit.data

import com.gardevio.imonit.data.remote.OfferDto

internal suspend fun ServerFacade.fetchOffers(): List<OfferDto> = remote.pendingOffersFor(me)
