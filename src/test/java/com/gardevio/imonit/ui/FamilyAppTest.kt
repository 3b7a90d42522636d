/*
 * Drives MainActivity in family mode as Ben through the Compose UI, while other members act
 * directly through StandIn rpc calls, and checks the outcomes both on screen and in StandIn's SQL
 * tables. Setup clears the cached view model factory, connects, signs Ben up in Ann's family,
 * launches the activity and waits for server mode. Every test relies on that order. After another
 * device changes data, pullToRefresh or a lifecycle change makes the app reload before the test
 * waits for the new text.
 */
package com.gardevio.imonit.ui

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.gardevio.imonit.MainActivity
import com.gardevio.imonit.StandIn
import com.gardevio.imonit.StandIn.Device
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Family mode against the stand-in, through the app's screens: Ben is signed in on this phone;
 * Ann, who founded the family, acts from her own.
 */
@RunWith(RobolectricTestRunner::class)
class FamilyAppTest {
    /**
     * The rule is empty because ActivityScenario launches the activity itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val ui = Screen(compose)
    private lateinit var ann: Device
    private lateinit var app: ActivityScenario<MainActivity>
    private lateinit var vm: MainViewModel

    @Before
    fun signIn() {
        // This must run before the launch so that MainViewModel is built on this test's
        // Application.
        forgetEarlierApplications()
        StandIn.connectApp()
        ann = Device("Ann")
        // Ben joins through ann's invite, so both are in one family and Ben is the account signed
        // in on the app.
        StandIn.signUpApp("Ben", invitedBy = ann)
        app = ActivityScenario.launch(MainActivity::class.java)
        // Until the server answers, the app runs on its own; Ben acts once it is online.
        app.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        ui.waitUntil { vm.facade.value.serverMode }
    }

    @After
    fun close() = app.close()

    private fun type(field: String, text: String) = compose.onNodeWithText(field).performTextInput(text)
    /**
     * Only clickable nodes with exactly this text match, so a plain label with the same text is
     * passed over, but more than one match still fails.
     */
    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()
    /** Pulls the list down from [anchor], a text near its top. */
    private fun pullToRefresh(anchor: String) =
        compose.onNode(hasText(anchor) and hasClickAction().not()).performTouchInput { swipeDown(centerY, centerY + 600f) }
    /**
     * Finds Ben's member id by display name within the family that ann's member row belongs to.
     */
    private fun benId() = StandIn.sql("SELECT m.id::text FROM app.members m WHERE m.display_name = ? AND m.family_id = (SELECT family_id FROM app.members WHERE id = ?::uuid)", "Ben", ann.memberId)[0][0] as String

    /**
     * Gives Ben 10 LP by adding one task and completing it, for the tests that spend points
     * afterwards.
     */
    private fun benEarnsTen(title: String = "Vacuum") {
        tap("+ Add my own task")
        type("What needs doing?", title)
        tap("Save")
        ui.waitFor(title)
        compose.onNodeWithContentDescription("Mark complete").performClick()
        ui.waitFor("Crushed it! +10 LP 🎉")
    }

    @Test
    fun aBountyIsPostedClaimedByAnnAndApproved() {
        benEarnsTen()
        tap("Market")
        tap("Post a task")
        type("Task title", "Wash the car")
        type("Reward (LP)", "5")
        // The category is created inline from the post form and must be shown before Post is
        // tapped.
        tap("+ New")
        type("New category", "Chores")
        tap("Add")
        ui.waitFor("Chores")
        tap("Post")
        ui.waitFor("Bounty posted · 5 LP")
        ui.waitFor("Your postings")
        // The first row holds the posted task's id and the name of its joined category.
        val car = StandIn.sql("SELECT t.id::text, c.name FROM app.tasks t JOIN app.task_categories c ON c.id = t.category_id WHERE t.title = ? AND t.creator_id = ?::uuid", "Wash the car", benId())[0]
        assertEquals("Chores", car[1])
        ann.rpc("claim_task", "p_task" to car[0])
        ann.rpc("submit_completion", "p_task" to car[0])
        // The claim and the submission happened on ann's device, so the list must be reloaded
        // before Approve can show.
        pullToRefresh("Your postings")
        ui.waitFor("Approve")
        tap("Approve")
        ui.waitFor("Approved — points delivered")
        // Approval pays the 5 LP reward to ann, who did the task.
        assertEquals(5, ann.balance())
    }

    @Test
    fun poolTasksAreFilteredGrabbedAndMarkedDone() {
        // The last argument first has ann earn 10 and then yields 4 as the reward for the market
        // task.
        ann.createTask("market", "Walk the dog", 0.let { ann.earns(10); 4 })
        val pool = ann.createTask("pool", "Sort the recycling", 3)
        tap("Market")
        pullToRefresh("Market")
        ui.waitFor("Walk the dog")
        tap("Pool")
        ui.waitGone("Walk the dog")
        tap("I'm on it!")
        ui.waitFor("You're on it! 💪")
        tap("Today")
        ui.waitFor("Sort the recycling")
        compose.onNodeWithContentDescription("Mark complete").performClick()
        // Completing a grabbed pool task does not mint at once; it waits for the poster's
        // approval.
        ui.waitFor("Marked done — waiting for Ann to approve")
        assertEquals("pending_approval", StandIn.sql("SELECT status FROM app.tasks WHERE id = ?::uuid", pool)[0][0])
    }

    @Test
    fun offersAreAcceptedAndDeclined() {
        ann.earns(20)
        // A direct offer of 6 LP to Ben with a note, which the offer card shows inside longer
        // text, hence the substring match.
        ann.createTask("direct", "Fix the bike", 6, benId(), "Please?")
        tap("Market")
        pullToRefresh("Market")
        ui.waitFor("Please?", substring = true)
        // The Counter button opens a dialog, which Robolectric never lays out, so Compose never
        // comes to rest there; FamilyRulesTest counters through the same facade.
        tap("Accept")
        ui.waitFor("Deal! Task accepted")
        // After acceptance, ann holds the 20 she earned less the 6 offered.
        assertEquals(14, ann.balance())
        ann.createTask("assigned", "Dust the shelves", assignee = benId())
        pullToRefresh("Market")
        ui.waitFor("Dust the shelves", substring = true)
        tap("Decline")
        ui.waitFor("Offer declined")
        tap("Today")
        // The accepted offer is now one of Ben's tasks on Today.
        ui.waitFor("Fix the bike")
    }

    @Test
    fun theFeedTakesReactionsAndReportsByCategory() {
        tap("+ Add my own task")
        type("What needs doing?", "Run 5k")
        tap("+ New")
        type("New category", "Exercise")
        tap("Add")
        ui.waitFor("Exercise")
        tap("Save")
        ui.waitFor("Run 5k")
        compose.onNodeWithContentDescription("Mark complete").performClick()
        tap("Feed")
        ui.waitFor("Ben crushed \"Run 5k\" · +10 LP 🎉")
        // Cy does Ann's bounty; the cheer goes on its thread's completion, the newest of its rows.
        ann.earns(10)
        val gutters = ann.createTask("market", "Clean the gutters", 6)
        // Cy is a member of ann's family who claims the returned task id and submits it.
        Device("Cy", family = ann).run { rpc("claim_task", "p_task" to gutters); rpc("submit_completion", "p_task" to gutters) }
        ann.rpc("approve_completion", "p_task" to gutters)
        // A 3 LP gift to Ben with a null note, which the feed reports as a thanks.
        ann.rpc("gift_points", "p_to" to benId(), "p_amount" to 3, "p_note" to null)
        pullToRefresh("Feed")
        ui.waitFor("Ann thanked Ben with 3 LP 💝")
        ui.waitFor("Cy crushed it · +6 LP 🎉")
        // Taps the first clickable 🎉 node, which puts Ben's reaction on the gutters completion, as
        // the SQL below confirms.
        compose.onAllNodes(hasText("🎉") and hasClickAction()).onFirst().performClick()
        ui.waitFor("🎉 1")
        assertEquals("task_completed Clean the gutters", StandIn.sql("SELECT e.kind || ' ' || (e.payload->>'title') FROM app.feed_reactions r JOIN app.feed_events e ON e.id = r.event_id WHERE r.member_id = ?::uuid", benId())[0][0])
        // Tapping the count again withdraws the reaction, so the counted chip disappears.
        tap("🎉 1")
        ui.waitGone("🎉 1")
        tap("By person")
        ui.waitFor("Ann")
        tap("Activity report by category")
        ui.waitFor("1 done · +10 LP")
        // Narrowing the report to 7 days still counts Ben's completion from this test.
        tap("7 days")
        ui.waitFor("1 done · +10 LP")
    }

    @Test
    fun theWalletGiftsInvitesAndSavesNotificationSettings() {
        benEarnsTen()
        tap("Wallet")
        ui.waitFor("Expiring points")
        tap("Send a gift")
        tap("Ann")
        type("LP to send (10 available)", "4")
        tap("Send 4 LP")
        ui.waitFor("Gift sent to Ann 💝")
        // ann's balance rises by exactly the 4 that was sent.
        assertEquals(4, ann.balance())
        val gran = StandIn.newEmail("gran")
        tap("Invite")
        type("Your invitee's email", gran)
        tap("Send invite")
        ui.waitFor("Invite sent to $gran")
        // Reads the code issued to the invitee's address, and the value is not used.
        StandIn.lastCode(gran)
        tap("Notifications")
        // Switches the third toggle. The wait below polls the server until the money preference is
        // stored as true.
        compose.onAllNodes(androidx.compose.ui.test.isToggleable())[2].performClick()
        ui.waitUntil {
            StandIn.sql("SELECT notif_prefs->>'money' FROM app.members WHERE id = ?::uuid", benId())[0][0] == "true"
        }
    }

    @Test
    fun rewardsAreProposedApprovedRedeemedOfferedAndRemoved() {
        benEarnsTen()
        tap("Rewards")
        tap("New reward")
        type("Title", "Movie night")
        type("Cost (LP)", "5")
        tap("Submit for approval")
        ui.waitFor("Reward proposed — needs the family's OK")
        tap("Approve")
        ui.waitFor("5 LP · 1/2 approved")
        ann.rpc("approve_reward", "p_reward" to StandIn.sql("SELECT id::text FROM app.rewards WHERE title = ? AND creator_id = ?::uuid", "Movie night", benId())[0][0])
        pullToRefresh("Waiting for approval")
        ui.waitFor("Redeem · 5")
        tap("Redeem · 5")
        ui.waitFor("Redeemed! 🎁")
        tap("New reward")
        tap("Private")
        type("Title", "Breakfast in bed")
        type("Cost (LP)", "20")
        tap("Ann")
        tap("Make offer")
        ui.waitFor("Private reward offered")
        compose.onNodeWithContentDescription("Remove").performClick()
        ui.waitFor("Reward removed")
    }

    @Test
    fun listsRefreshEvery45SecondsAndOnReturnAndThePushTokenIsSentOnce() {
        val ben = benId()
        // The push token is registered once Ben is online, and exactly one row is expected.
        ui.waitUntil { StandIn.sql("SELECT count(*) FROM app.device_tokens WHERE member_id = ?::uuid", ben)[0][0] == 1L }
        // Its update time is kept so the test can show later refreshes leave it alone.
        val registered = StandIn.sql("SELECT updated_at FROM app.device_tokens WHERE member_id = ?::uuid", ben)[0][0]
        tap("Market")
        ann.createTask("pool", "Water the garden", 2)
        // Advancing the main looper 46 seconds passes the 45-second refresh period, so the new
        // pool task shows without a pull.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46))
        ui.waitFor("Water the garden")
        ann.createTask("pool", "Feed the fish", 1)
        // Going to CREATED and back to RESUMED models leaving the app and returning, which reloads
        // the lists.
        app.moveToState(Lifecycle.State.CREATED)
        app.moveToState(Lifecycle.State.RESUMED)
        ui.waitFor("Feed the fish")
        // An unchanged update time means resuming did not send the token again.
        assertEquals(registered, StandIn.sql("SELECT updated_at FROM app.device_tokens WHERE member_id = ?::uuid", ben)[0][0])
    }
}
