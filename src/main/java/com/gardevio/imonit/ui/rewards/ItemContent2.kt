package com.gardevio.imonit.ui.rewards

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.gardevio.imonit.ui.MainViewModel
import com.gardevio.imonit.ui.model.UiReward

/**
 * Draws the reward at an index as a card. Its trailing action comes from rewardCardContent6, given
 * the same reward and view model.
 */
internal class ItemContent2(
    private val items: List<UiReward>,
    private val vmInlined: MainViewModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val reward = items[index]
        RewardCard(
            reward = reward,
            trailingAction =
                rewardCardContent6(
                    reward,
                    vmInlined,
                ),
        )
    }
}
