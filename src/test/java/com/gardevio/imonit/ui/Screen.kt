package com.gardevio.imonit.ui

import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Shadows.shadowOf

/**
 * Waits on what the screen shows while the app works on other threads (Room, the server).
 * Each look first lets a frame pass and hands Compose the state changes made since the last one:
 * under the test clock, a flow's value that arrives once the screen has come to rest waits for
 * the next frame, and Compose's own global applier runs on the main thread of the first test
 * Robolectric ran in this process, so in later tests a change would otherwise wait for ever.
 */
class Screen(private val compose: ComposeTestRule) {
    private fun shown(text: String, substring: Boolean): Boolean {
        compose.mainClock.advanceTimeByFrame()
        Snapshot.sendApplyNotifications()
        return compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { shown(text, substring) }

    fun waitGone(text: String) = compose.waitUntil(10_000) { !shown(text, false) }

    /** Waits on a view model's state, letting the main thread run what the app posts to it. */
    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.mainClock.advanceTimeByFrame()
        Snapshot.sendApplyNotifications()
        condition()
    }
}

/**
 * Robolectric makes a new Application for each test, but lifecycle's AndroidViewModelFactory keeps
 * the first one it saw in a static field, and MainViewModel would keep using that one's database.
 */
fun forgetEarlierApplications() =
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run {
        isAccessible = true
        set(null, null)
    }
