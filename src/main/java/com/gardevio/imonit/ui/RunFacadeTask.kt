package com.gardevio.imonit.ui

import androidx.lifecycle.viewModelScope
import com.gardevio.imonit.data.TaskFacade
import kotlinx.coroutines.launch

/**
 * Запускает действие репозитория и публикует текст результата в поток [messages].
 */
internal fun MainViewModel.runFacadeTask(block: suspend (TaskFacade) -> String?) {
    // Tied to viewModelScope, so clearing the ViewModel cancels unfinished actions.
    this@runFacadeTask.viewModelScope.launch {
        // Фасад берётся на момент исполнения корутины, а не при запуске.
        val result = block(this@runFacadeTask.facadeFlow.value)
        // A null result means nothing to show, so nothing is emitted.
        if (result != null) _messages.emit(result)
    }
}
