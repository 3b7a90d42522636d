package com.gardevio.imonit.data

import com.gardevio.imonit.StandIn
import com.gardevio.imonit.StandIn.Device
import com.gardevio.imonit.data.remote.RemoteRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * The family rules, from the app's ServerFacade against the stand-in: Ben is the member under
 * test; Ann, who founded the family, and Cat are other members' phones.
 */
class FamilyRulesTest {
    private lateinit var ann: Device
    private lateinit var ben: ServerFacade

    @Before
    fun setUp() = runBlocking {
        StandIn.connectApp()
        ann = Device("Ann")
        StandIn.signUpApp("Ben", invitedBy = ann)
        // Created only after Ben is signed in as a member of Ann's family.
        ben = ServerFacade.create(RemoteRepository())
    }

    /** Mints [lp] for Ben through self tasks. */
    private suspend fun benEarns(lp: Int) = repeat(lp / 10) {
        // Each round adds one self task and completes it, and there are lp / 10 rounds, so 25
        // gives only two.
        ben.addSelfTask("chore", null, null)
        // Completed self tasks leave today, which the cap test's single() relies on, so the first
        // self task found is the one just added.
        ben.complete(ben.today.value.first { it.kind == "self" })
    }

    @Test
    fun bountyEscrowIsHeldOnClaimPaidOnApprovalAndRefundedOnCancel() = runBlocking {
        benEarns(20)
        // Ben starts with 20. Posting holds nothing yet; the balance drops only once Ann claims,
        // giving 20 - 5 = 15.
        assertEquals("Bounty posted · 5 LP", ben.post("market", "Wash the car", 5, null, null, null, null))
        val car = ben.myPostings.value.single()
        ann.rpc("claim_task", "p_task" to car.id)
        ben.refresh()
        assertEquals(15, ben.balance.value)
        ann.rpc("submit_completion", "p_task" to car.id)
        // Approval delivers the held 5 to Ann, who started at zero.
        assertEquals("Approved — points delivered", ben.approve(car.id))
        assertEquals(5, ann.balance())

        ben.post("market", "Rake leaves", 3, null, null, null, null)
        val leaves = ben.myPostings.value.single()
        ann.rpc("claim_task", "p_task" to leaves.id)
        ben.refresh()
        // The second bounty holds 3 more, so 15 - 3 = 12. Cancelling refunds it to 15, and Ann
        // keeps her earlier 5.
        assertEquals(12, ben.balance.value)
        assertEquals("Task removed", ben.cancelTask(leaves.id))
        assertEquals(15, ben.balance.value)
        assertEquals(5, ann.balance())
    }

    @Test
    fun aBountyCanBeClaimedOnceAndNotByItsPoster() = runBlocking {
        val cat = Device("Cat", family = ann)
        // Ann earns 10 so she can fund her own bounty of 4.
        ann.earns(10)
        val mine = ann.createTask("market", "Walk the dog", 4)
        benEarns(10)
        ben.post("market", "Fold laundry", 2, null, null, null, null)
        assertEquals("You can't claim your own task", ben.claim(ben.myPostings.value.single().id))
        cat.rpc("claim_task", "p_task" to mine)
        // Cat claimed first, so Ben's claim on Ann's bounty is refused as already taken.
        assertEquals("Too slow — someone already snagged it", ben.claim(mine))
    }

    @Test
    fun poolTasksPayOneToFiveLpAndAtMostTwoArePosted() = runBlocking {
        // A price of 6 is outside the allowed range and rejected. Then 3 and 1 fill the two pool
        // slots, so a third post is refused.
        assertEquals("Pool tasks pay 1–5 LP", ben.post("pool", "Sweep", 6, null, null, null, null))
        assertEquals("Added to the family pool · 3 LP", ben.post("pool", "Sweep", 3, null, null, null, null))
        ben.post("pool", "Dust", 1, null, null, null, null)
        assertEquals("You already have the max pool tasks posted", ben.post("pool", "Mop", 2, null, null, null, null))
        // Your own pool task is yours to claim, and doing it pays at once.
        val sweep = ben.market.value.first { it.title == "Sweep" }
        // Unlike a bounty, Ben may claim his own pool task, and completing it pays 3 straight into
        // a balance that was zero.
        assertEquals("You're on it! 💪", ben.claim(sweep.id))
        assertEquals("Crushed it! +3 LP 🎉", ben.complete(ben.today.value.first { it.id == sweep.id }))
        assertEquals(3, ben.balance.value)
    }

    @Test
    fun selfTasksMintUpToTheDailyCap() = runBlocking {
        // Six rounds of 10 reach the daily cap of 60, so the seventh completion succeeds but pays
        // nothing.
        benEarns(60)
        ben.addSelfTask("one too many", null, null)
        assertEquals(
            "Done! Daily minting cap reached — no LP this time",
            ben.complete(ben.today.value.single()),
        )
        assertEquals(60, ben.mintedToday.value)
        assertEquals(60, ben.balance.value)
    }

    @Test
    fun giftsAndRedeemsNeedEnoughPoints() = runBlocking {
        // With a zero balance the gift fails on funds; the self-gift check is reached even for 1
        // LP.
        assertEquals("Not enough Life Points for that", ben.gift(ann.memberId, 5, null))
        assertEquals("You can't gift yourself — nice try 😄", ben.gift(ben.myMemberId, 1, null))
        benEarns(10)
        // After earning 10 and gifting 4, Ben keeps 6. The feed line carries the gift's message in
        // quotes.
        assertEquals("Gift sent to Ann 💝", ben.gift(ann.memberId, 4, "thanks"))
        assertEquals(4, ann.balance())
        assertTrue(ben.feed.value.any { it.text == "Ben thanked Ann with 4 LP 💝 — “thanks”" })

        ann.createReward("private", "Ice cream", 20, ben.myMemberId)
        ben.refresh()
        // The private reward costs 20 against Ben's 6, so the redeem is refused.
        assertEquals("Not enough Life Points for that", ben.purchaseReward(ben.rewards.value.single().id))
    }

    @Test
    fun aFamilyRewardUnlocksOnceEveryoneApproves() = runBlocking {
        assertEquals("Reward proposed — needs the family's OK", ben.createReward("public", "Movie night", 5, null, null))
        val id = ben.rewards.value.single().id
        assertEquals("That reward isn't available yet", ben.purchaseReward(id))
        // Ben's own approval counts as 1 of the 2 members needed, so the reward stays proposed.
        ben.approveReward(id)
        ben.rewards.value.single().let {
            assertEquals(listOf(1, 2, "proposed"), listOf(it.approvals, it.needed, it.status))
        }
        ann.rpc("approve_reward", "p_reward" to id)
        benEarns(10)
        assertEquals("active", ben.rewards.value.single().status)
        // Ann's approval completes 2 of 2 and activates the reward. Redeeming it costs 5 of Ben's
        // 10, leaving 5.
        assertEquals("Redeemed! 🎁", ben.purchaseReward(id))
        assertEquals(5, ben.balance.value)
    }

    @Test
    fun anExpiredLotLeavesTheBalance() = runBlocking {
        benEarns(20)
        // Ben's 20 comes from two lots of 10. Backdating one of them makes it expired.
        StandIn.sql(
            "UPDATE app.point_lots SET expires_at = now() - interval '1 minute' WHERE id = (SELECT id FROM app.point_lots WHERE member_id = ?::uuid LIMIT 1)",
            ben.myMemberId,
        )
        ben.refresh()
        // Only the unexpired lot of 10 remains, and the ledger records the loss as a negative
        // entry.
        assertEquals(10, ben.balance.value)
        assertEquals(1, ben.lots.value.size)
        assertTrue(ben.ledger.value.any { it.label == "Points expired" && !it.positive })
    }

    @Test
    fun offersAreAnsweredAndCountered() = runBlocking {
        ann.earns(20)
        ann.createTask("direct", "Fix the bike", 6, ben.myMemberId, "Please?")
        ben.refresh()
        val offer = ben.offers.value.single()
        assertEquals(listOf("Fix the bike", "Ann", 6, "Please?"), listOf(offer.taskTitle, offer.fromName, offer.points, offer.message))
        // Ann offers 6 and Ben counters with 8. The counter is stored as a new pending offer
        // addressed to Ann.
        assertEquals("Counter-offer sent", ben.respondOffer(offer.id, "counter", 8))
        val counter = StandIn.sql("SELECT id::text FROM app.offers WHERE status = 'pending' AND to_member_id = ?::uuid", ann.memberId)[0][0] as String
        ann.rpc("respond_offer", "p_offer" to counter, "p_action" to "accept", "p_points" to null, "p_message" to null)
        ben.refresh()
        val bike = ben.today.value.single()
        // Accepting the counter sets the task's points to 8.
        assertEquals(listOf("accepted", 8), listOf(bike.status, bike.points))
        assertEquals("Marked done — waiting for Ann to approve", ben.complete(bike))
        // Ann's 20 less the 8 held for the task leaves 12, even before she approves.
        assertEquals(12, ann.balance())

        // An assigned task with no points still reaches Ben as an offer; declining it empties the
        // list.
        ann.createTask("assigned", "Take out bins", assignee = ben.myMemberId)
        ben.refresh()
        assertEquals("Offer declined", ben.respondOffer(ben.offers.value.single().id, "decline", null))
        assertTrue(ben.offers.value.isEmpty())
    }

    @Test
    fun anotherFamilysRowsNeverArrive() = runBlocking {
        // Zed founds a separate family; none of Zed's bounty, pool task or reward may reach Ben.
        val zed = Device("Zed")
        zed.earns(20)
        zed.createTask("market", "Zed's bounty", 5)
        zed.createTask("pool", "Zed's pool task", 2)
        zed.createReward("public", "Zed's reward", 3)
        ann.earns(10)
        val cat = Device("Cat", family = ann)
        ann.createTask("direct", "Between Ann and Cat", 2, cat.memberId)
        ben.refresh()
        // Cat joined after Ben, yet refresh lists all three of Ann's family and no one else.
        assertEquals(setOf("Ann", "Ben", "Cat"), ben.members.value.values.toSet())
        assertTrue(ben.market.value.isEmpty())
        assertTrue(ben.rewards.value.isEmpty())
        // Every feed item Ben sees is by Ann, so none of Zed's activity leaks in.
        assertTrue(ben.feed.value.all { it.actorName == "Ann" })
    }
}
