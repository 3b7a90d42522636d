package com.gardevio.imonit.ui.market

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label slot for a row-scoped button. The RowScope receiver goes unused.
 */
private class ActionLabelText(private val actionLabel: String) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(p1: RowScope) {
        Text(actionLabel)
    }
}
