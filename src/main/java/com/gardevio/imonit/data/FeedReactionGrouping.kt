/*
 * Presents the reactions as a Kotlin Grouping keyed by emoji, so eachCount, fold or aggregate can
 * tally them per emoji.
 */
package com.gardevio.imonit.data

import com.gardevio.imonit.data.remote.FeedReactionDto

import kotlin.collections.Grouping

/** Groups feed reactions by their emoji. */
class FeedReactionGrouping(private val reactions: Iterable<FeedReactionDto>) : Grouping<FeedReactionDto, String> {
    /**
     * Each aggregation asks for a new iterator, so grouping more than once needs a reusable
     * iterable.
     */
    override fun sourceIterator(): Iterator<FeedReactionDto> = reactions.iterator()
    override fun keyOf(element: FeedReactionDto): String = element.emoji
}
