/*
 * Maps a list position to the content type of the reward at that position.
 */
package com.gardevio.imonit.ui.rewards

import com.gardevio.imonit.ui.model.UiReward

internal class ItemContentType(
    private val contentType: (UiReward) -> Any?,
    private val items: List<UiReward>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws from the list lookup.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
