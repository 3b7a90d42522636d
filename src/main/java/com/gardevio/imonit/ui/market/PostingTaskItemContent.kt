package com.gardevio.imonit.ui.market

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.cache
import com.gardevio.imonit.ui.MainViewModel
import com.gardevio.imonit.ui.model.UiTask

class PostingTaskItemContent(private val items: List<UiTask>, private val vm: MainViewModel) :
    Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override operator fun invoke(`$this$items`: LazyItemScope, index: Int, `$composer`: Composer, `$changed`: Int) {
        var `it`: UiTask = items.get(index)
        // Callbacks are remembered per view model and task
        val onAccept: Function0<Unit> =
            `$composer`.cache(`$composer`.changedInstance(vm) or `$composer`.changed(`it`)) { AcceptTask(vm, `it`) }
        val onDecline: Function0<Unit> =
            `$composer`.cache(`$composer`.changedInstance(vm) or `$composer`.changed(`it`)) { DeclineTask(vm, `it`) }
        MarketScreenKt.PostingCard(`it`, onAccept, onDecline, `$composer`, 0)
    }
}
