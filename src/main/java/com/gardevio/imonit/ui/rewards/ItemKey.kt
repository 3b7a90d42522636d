/*
 * Maps a list position to the non-null key of the reward at that position.
 */
package com.gardevio.imonit.ui.rewards

import com.gardevio.imonit.ui.model.UiReward

internal class ItemKey(
    private val key: (UiReward) -> Any,
    private val items: List<UiReward>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
