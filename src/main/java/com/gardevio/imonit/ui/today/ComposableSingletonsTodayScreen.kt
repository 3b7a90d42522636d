/*
 * Keeps fixed Compose content blocks as object-level values, so each lambda is created once when
 * the object is first used and then reused. None of them takes parameters or reads state. Those
 * that use MaterialTheme resolve colors and typography from whatever theme is active where they
 * are invoked.
 */
package com.gardevio.imonit.ui.today

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Stars
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Stateless composable lambdas shared by the Today screen.
object ComposableSingletonsTodayScreen {
    /**
     * Uses a fixed message and default text style, inherited from the surrounding theme.
     */
    @Suppress("ktlint:standard:backing-property-naming")
    internal val noQuestsText: @Composable () -> Unit = {
        Text(modifier = Modifier, text = "No quests assigned for you right now")
    }

    /**
     * A null contentDescription makes accessibility services treat the icon as decorative.
     */
    @Suppress("ktlint:standard:backing-property-naming")
    internal val starsIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Stars, contentDescription = null)
    }

    /**
     * The RowScope receiver fits row-content slots, and the empty body draws nothing there.
     */
    @Suppress("ktlint:standard:backing-property-naming")
    internal val emptyRowContent: @Composable RowScope.() -> Unit = {
    }

    /**
     * The tint is read at call time, so it follows the current color scheme.
     */
    @Suppress("ktlint:standard:backing-property-naming")
    internal val completeIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Circle, contentDescription = "Complete", tint = MaterialTheme.colorScheme.primary)
    }

    /**
     * The LazyItemScope receiver lets this be passed as a lazy-list item body. The 12 dp top
     * padding separates it from the items above.
     */
    @Suppress("ktlint:standard:backing-property-naming")
    internal val upForGrabsHeader: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Up for grabs", modifier = Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
    }

    /**
     * Renders the same icon, description and tint as completeIcon.
     */
    @Suppress("ktlint:standard:backing-property-naming")
    internal val completeIconCopy: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Circle, contentDescription = "Complete", tint = MaterialTheme.colorScheme.primary)
    }

    /**
     * The secondary tint sets this apart from the primary-tinted complete icon.
     */
    @Suppress("ktlint:standard:backing-property-naming")
    internal val awaitingApprovalIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.HourglassEmpty, contentDescription = "Waiting for approval", tint = MaterialTheme.colorScheme.secondary)
    }
}
