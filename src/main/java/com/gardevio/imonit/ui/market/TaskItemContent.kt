package com.gardevio.imonit.ui.market

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.cache
import com.gardevio.imonit.ui.MainViewModel
import com.gardevio.imonit.ui.model.UiTask

class TaskItemContent(private val items: List<UiTask>, private val vm: MainViewModel) :
    Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override operator fun invoke(`$this$items`: LazyItemScope, index: Int, `$composer`: Composer, `$changed`: Int) {
        var `it`: UiTask = items.get(index)
        MarketScreenKt.MarketCard(
            `it`, "I'm on it!",
            `$composer`.cache(`$composer`.changedInstance(vm) or `$composer`.changed(`it`)) { StartTask(vm, `it`) },
            `$composer`,
            48
        )
    }
}
