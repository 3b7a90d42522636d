/*
 * Loads all feed events from remote; any failure reaches the caller.
 */
package com.gardevio.imonit.data

import com.gardevio.imonit.data.remote.FeedEventDto

internal suspend fun ServerFacade.fetchFeed(): List<FeedEventDto> = remote.feed()
