/*
 * Drives MainActivity from a signed-out start through account creation, code checks, sign-in,
 * sign-out, family creation and invite links. StandIn supplies the emailed codes, and Device
 * supplies the other accounts. Each test starts the activity through launch, optionally with a
 * view intent that carries an invite link. openLink hands a later link to the activity that is
 * already running. The activity is closed after each test only if it was launched.
 */
package com.gardevio.imonit.ui.onboarding

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.gardevio.imonit.MainActivity
import com.gardevio.imonit.StandIn
import com.gardevio.imonit.StandIn.Device
import com.gardevio.imonit.data.remote.RemoteRepository
import com.gardevio.imonit.ui.Screen
import com.gardevio.imonit.ui.forgetEarlierApplications
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner

/** Onboarding against the stand-in, from the app's start: accounts, sign-in, families and invite links. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    /**
     * The rule is empty because launch builds the activity through Robolectric.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val ui = Screen(compose)
    /**
     * Stays null until launch runs, so close skips any test that never launched.
     */
    private var app: ActivityController<MainActivity>? = null

    @Before
    fun signedOut() {
        forgetEarlierApplications()
        StandIn.connectApp()
    }

    @After
    fun close() {
        app?.close()
    }

    private fun launch(link: String? = null) {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // With a link, a VIEW intent carrying its URI is aimed at MainActivity by setClass. setup
        // takes the activity through create, start and resume.
        app = Robolectric.buildActivity(
            MainActivity::class.java,
            if (link == null) Intent(context, MainActivity::class.java)
            else Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(context, MainActivity::class.java),
        ).setup()
    }

    /**
     * A link opened while the app is already running reaches onNewIntent. Its state change is
     * applied at once: Compose's global applier, which would do it later, is tied to the main
     * thread of the first test Robolectric ran in this process.
     */
    private fun openLink(link: String) = Snapshot.withMutableSnapshot {
        // Needs an earlier launch, because the intent goes to the existing activity rather than
        // starting a new one.
        app!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    private fun type(field: String, text: String) = compose.onNodeWithText(field).performTextInput(text)
    /**
     * Finds the node by its text alone, so the text must match exactly one node.
     */
    private fun tap(button: String) = compose.onNodeWithText(button).performClick()

    @Test
    fun signUpWithTheEmailedCodeThenCreateAFamily() {
        val email = StandIn.newEmail("dana")
        launch()
        type("Email", email)
        type("Password", StandIn.PASSWORD)
        tap("Create account")
        ui.waitFor("Check your email")
        type("Code", "000000")
        tap("Verify")
        ui.waitFor("That code isn't right — double-check and try again")
        // The first code is kept so the test can check that the resent one differs.
        val first = StandIn.lastCode(email)
        tap("Resend code")
        ui.waitFor("New code sent")
        compose.onNodeWithText("Code").performTextClearance()
        type("Code", StandIn.lastCode(email).also { check(it != first) })
        tap("Verify")
        // A verified account with no family lands on the family step.
        ui.waitFor("Your family")
        type("Your name", "Dana")
        type("Family name", "The Danes")
        tap("Create family")
        ui.waitFor("Your to-do")
    }

    @Test
    fun backToSignInLeavesTheCodeStepAndAnAddressIsSignedUpOnce() {
        val ann = Device("Ann")
        launch()
        // A fresh address reaches the code step before the test goes back.
        type("Email", "someone@family.test")
        type("Password", StandIn.PASSWORD)
        tap("Create account")
        ui.waitFor("Check your email")
        tap("Back to sign in")
        ui.waitFor("Welcome")
        type("Email", ann.email)
        type("Password", StandIn.PASSWORD)
        // Signing up again with ann's address, which already has an account, is refused.
        tap("Create account")
        ui.waitFor("That email already has an account — try signing in")
    }

    @Test
    fun signInWithTheRightPasswordOnlyAndSignOutFromTheWallet() {
        val ann = Device("Ann")
        val zed = Device("Zed").apply { earns(10) }
        launch()
        type("Email", ann.email)
        type("Password", "not-it")
        tap("Sign in")
        ui.waitFor("Wrong email or password")
        compose.onNodeWithText("Password").performTextClearance()
        type("Password", StandIn.PASSWORD)
        tap("Sign in")
        ui.waitFor("Your to-do")
        tap("Wallet")
        tap("Sign out")
        ui.waitFor("Welcome")
        // Someone else signing in on this phone sees their own points, not Ann's.
        type("Email", zed.email)
        type("Password", StandIn.PASSWORD)
        tap("Sign in")
        ui.waitFor("10 LP today")
    }

    @Test
    fun anInviteLinkMakesANewAccountInTheFamily() {
        val ann = Device("Ann")
        val email = StandIn.newEmail("eve")
        // ann invites the address, and lastCode reads the token sent to it to build the
        // custom-scheme link.
        ann.rpc("create_invite", "p_email" to email)
        launch("imonit://join?token=" + StandIn.lastCode(email))
        ui.waitFor("Join Ann's family")
        type("Your name", "Eve")
        // A five-character password is rejected, and then a six-character one is accepted.
        type("Password", "12345")
        tap("Join")
        ui.waitFor("Pick a password of at least 6 characters")
        compose.onNodeWithText("Password").performTextClearance()
        type("Password", "123456")
        tap("Join")
        ui.waitFor("Your to-do")
    }

    @Test
    fun anInviteForAnAccountThatExistsAsksToSignIn() {
        val ann = Device("Ann")
        val cat = Device("Cat")
        ann.rpc("create_invite", "p_email" to cat.email)
        // The https form of the join link is handled the same way as the custom scheme.
        launch("https://imonit.example/join?token=" + StandIn.lastCode(cat.email))
        ui.waitFor("Join Ann's family")
        type("Your name", "Cat")
        type("Password", StandIn.PASSWORD)
        tap("Join")
        ui.waitFor("You already have an account — sign in instead")
    }

    @Test
    fun aSignedInMemberWithoutAFamilyJoinsFromTheLinkOrWithTheCode() {
        val ann = Device("Ann")
        val email = StandIn.newEmail("fay")
        // The account is made and verified outside the UI, so the app starts signed in on the
        // family step.
        runBlocking {
            RemoteRepository().signUp(email, StandIn.PASSWORD)
            RemoteRepository().verifySignupCode(email, StandIn.lastCode(email))
        }
        launch()
        ui.waitFor("Your family")
        type("Your name", "Fay")
        // An unknown invite code gets the mismatch error.
        type("Invite code", "NOPE1234")
        tap("Join family")
        ui.waitFor("That invite code doesn't match anyone — check with the family")
        ann.rpc("create_invite", "p_email" to email)
        // The link arrives while the app is running, and its join screen asks only for a name.
        openLink("imonit://join?token=" + StandIn.lastCode(email))
        ui.waitFor("Join Ann's family")
        type("Your name", "Fay")
        tap("Join")
        ui.waitFor("Your to-do")
    }

    @Test
    fun anUnknownLinkSaysSoAndCancelLeavesTheInvite() {
        val ann = Device("Ann")
        // A token with no invite behind it shows the invalid-link error.
        launch("imonit://join?token=NOSUCH00")
        ui.waitFor("This invite link is invalid or has expired — ask for a new one")
        val email = StandIn.newEmail("gus")
        ann.rpc("create_invite", "p_email" to email)
        openLink("imonit://join?token=" + StandIn.lastCode(email))
        ui.waitFor("Join Ann's family")
        tap("Cancel")
        ui.waitFor("Welcome")
    }

    @Test
    fun aMemberAlreadyInAFamilyCannotStartAnother() {
        // Hal signs up with no inviter and still reaches the main screen, so the account already
        // belongs to a family.
        StandIn.signUpApp("Hal")
        launch()
        ui.waitFor("Your to-do")
        // The view model is taken from the running activity so that createFamily can be called
        // directly, without the UI.
        val session = ViewModelProvider(app!!.get())[SessionViewModel::class.java]
        session.createFamily("Second family", "Hal")
        ui.waitUntil { session.error.value == "This account is already in a family" }
    }
}
