package com.gardevio.imonit.ui

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import com.gardevio.imonit.MainActivity
import com.gardevio.imonit.data.remote.SupabaseModule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Solo mode, no server set: the jobs of Today, the Calendar and the Wallet, as a user does them. */
@RunWith(RobolectricTestRunner::class)
class SoloAppTest {
    // Solo mode is decided when the app starts, so the setting is cleared before the launch.
    @get:Rule(order = 0)
    val solo = object : ExternalResource() {
        override fun before() {
            SupabaseModule.url = ""
            forgetEarlierApplications()
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()
    private val ui = Screen(compose)

    private fun addTask(title: String, repeat: String? = null, speak: Boolean = false) {
        compose.onNodeWithText("+ Add my own task").performClick()
        if (speak) compose.onNodeWithText("Speak").performClick()
        compose.onNodeWithText("What needs doing?").performTextInput(title)
        repeat?.let { compose.onNodeWithText(it).performClick() }
        compose.onNodeWithText("Save").performClick()
    }

    @Test
    fun tasksAreAddedCompletedForLpAndCancelledOnToday() {
        // A phone with no speech recognizer: Speak finds nothing to launch and the title is typed.
        shadowOf(compose.activity.application).checkActivities(true)
        addTask("Feed the cat", speak = true)
        ui.waitFor("Task added")
        ui.waitFor("Feed the cat")
        compose.onNodeWithContentDescription("Mark complete").performClick()
        ui.waitFor("Crushed it! +10 LP 🎉")
        ui.waitFor("10 LP today")
        ui.waitFor("10 LP")
        addTask("Mow the lawn")
        ui.waitFor("Mow the lawn")
        compose.onNodeWithContentDescription("Cancel task").performClick()
        ui.waitFor("Task removed")
        ui.waitGone("Mow the lawn")
    }

    @Test
    fun aRepeatingTaskShowsOnTheCalendarUntilRemoved() {
        addTask("Water the plants", repeat = "Daily")
        ui.waitFor("Recurring task added")
        compose.onNodeWithText("Calendar").performClick()
        // The list keeps its first row in place, so a template that loads after the dated tasks
        // lands above the view; the test scrolls up as a user would.
        ui.waitUntil {
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            compose.onAllNodesWithText("Daily").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("Remove").performClick()
        compose.onNodeWithText("Remove").performClick()
        ui.waitFor("Recurring task removed")
        ui.waitGone("Water the plants")
    }

    @Test
    fun theWalletShowsTheBalanceTodaysMintAndTheLedger() {
        addTask("Make the bed")
        ui.waitFor("Make the bed")
        compose.onNodeWithContentDescription("Mark complete").performClick()
        ui.waitFor("10 LP today")
        compose.onNodeWithText("Wallet").performClick()
        ui.waitFor("Minted today: 10 / 60 LP")
        ui.waitFor("10 LP")
        ui.waitFor("self task", substring = true)
    }

    @Test
    fun familyActionsAskToSignIn() {
        compose.onNodeWithText("Wallet").performClick()
        compose.onNodeWithText("Invite").performClick()
        compose.onNodeWithText("Your invitee's email").performTextInput("gran@family.test")
        compose.onNodeWithText("Send invite").performClick()
        ui.waitFor("Sign in to invite family")
        compose.onNodeWithText("Market").performClick()
        ui.waitFor("Sign in to trade tasks with the family")
    }
}
