package com.gardevio.imonit.ui

import com.gardevio.imonit.data.TaskFacade
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Вспомогательное: обернуть функцию, принимающую facade, для эмита нового потока из последнего facade.
 */
internal suspend fun <T> FlowCollector<T>.stateOfFlatMapLatest(
    facade: TaskFacade,
    block: (TaskFacade) -> Flow<T>,
) {
    // Suspends until the block's flow completes, re-emitting each value to this collector.
    emitAll(block(facade))
}
