package com.gardevio.imonit.ui.rewards

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.gardevio.imonit.ui.MainViewModel
import com.gardevio.imonit.ui.model.UiReward

internal class ItemContent3(
    private val items: List<UiReward>,
    private val vmInlined: MainViewModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val reward = items[index]
        // The click handler is remembered per view model and reward, so recomposition reuses it
        // until either changes. A tap passes this reward to onRewardAction.
        RewardCard(
            reward = reward,
            trailingAction = {
                IconButton(
                    onClick = remember(vmInlined, reward) { { vmInlined.onRewardAction(reward) } },
                    content = rewardIconContent,
                )
            },
        )
    }
}
