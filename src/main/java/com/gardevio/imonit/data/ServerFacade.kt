/*
 * Turns the remote repository's data into the UI state flows the app observes, and runs user
 * actions against the server. create() resolves the signed-in member, roster and stored
 * notification prefs, then runs a first refresh() before handing the facade out. refresh() fetches
 * every list concurrently and rewrites every flow, reading the shared members and categories maps
 * while it maps tasks, offers, feed events and rewards. Each mutating call goes through act(),
 * which runs one server request, then a full refresh(), and turns any exception into a short
 * user-facing message.
 */
package com.gardevio.imonit.data

import com.gardevio.imonit.data.remote.LedgerDto
import com.gardevio.imonit.data.remote.MemberDto
import com.gardevio.imonit.data.remote.RemoteRepository
import com.gardevio.imonit.data.remote.TaskDto
import com.gardevio.imonit.ui.model.Recurrence
import com.gardevio.imonit.ui.model.UiCategory
import com.gardevio.imonit.ui.model.UiFeedEvent
import com.gardevio.imonit.ui.model.UiLedgerEntry
import com.gardevio.imonit.ui.model.UiLot
import com.gardevio.imonit.ui.model.UiOffer
import com.gardevio.imonit.ui.model.UiReportRow
import com.gardevio.imonit.ui.model.UiReward
import com.gardevio.imonit.ui.model.UiTask
import com.gardevio.imonit.ui.model.UiTemplate

import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

/** TaskFacade backed by the remote repository. */
class ServerFacade private constructor(
    internal val remote: RemoteRepository,
    internal val me: String,
    memberNames: Map<String, String>,
) : TaskFacade {

    /**
     * Every "is this mine" comparison in this class (market filtering, reactions, rewards, lots)
     * uses this id.
     */
    override val myMemberId: String get() = me

    // Defaults until create() applies the stored prefs.
    override val notifPrefs = MutableStateFlow(NOTIF_DEFAULTS)
    /**
     * Seeded from the roster at construction. applyMembers() replaces it wholesale, and refresh()
     * extends it with outsiders. Mappers read it at call time, so a name is only as current as the
     * last write before that mapping.
     */
    override val members = MutableStateFlow(memberNames)

    /**
     * Each list flow starts empty and is replaced whole by refresh(), or by addCategory() for
     * categories. None is edited in place.
     */
    override val today = MutableStateFlow<List<UiTask>>(emptyList())
    override val upcoming = MutableStateFlow<List<UiTask>>(emptyList())
    /**
     * Zero until the first refresh(). balance comes straight from the server and is not summed
     * from the ledger.
     */
    override val balance = MutableStateFlow(0)
    override val mintedToday = MutableStateFlow(0)
    override val ledger = MutableStateFlow<List<UiLedgerEntry>>(emptyList())
    override val templates = MutableStateFlow<List<UiTemplate>>(emptyList())
    override val market = MutableStateFlow<List<UiTask>>(emptyList())
    override val myPostings = MutableStateFlow<List<UiTask>>(emptyList())
    override val offers = MutableStateFlow<List<UiOffer>>(emptyList())
    override val feed = MutableStateFlow<List<UiFeedEvent>>(emptyList())
    override val rewards = MutableStateFlow<List<UiReward>>(emptyList())
    override val lots = MutableStateFlow<List<UiLot>>(emptyList())
    override val categories = MutableStateFlow<List<UiCategory>>(emptyList())
    override val serverMode = true

    /**
     * The request runs first, so if it throws, the local prefs stay as they were. On success act()
     * refreshes and returns the block's null, which means there is no message to show.
     */
    override suspend fun setNotifPrefs(prefs: Map<String, Boolean>) = act {
        remote.setNotifPrefs(prefs)
        // Apply the saved prefs over the defaults locally.
        notifPrefs.value = NOTIF_DEFAULTS + prefs
        null
    }

    /**
     * Any failure is swallowed here and the caller gets no result, so registration is best-effort.
     */
    override suspend fun registerPushToken(token: String) {
        runCatching { remote.registerDeviceToken(token) }
    }

    private fun applyMembers(all: List<MemberDto>) {
        // Replaces the map rather than merging into it, which drops any outsider names added
        // earlier until refresh() resolves them again. With duplicate ids, associate keeps the
        // last entry.
        members.value = all.associate { it.id to it.displayName }
    }

    /**
     * Renders epoch millis as an ISO-8601 string at UTC offset. For example, 0 becomes
     * "1970-01-01T00:00Z", because zero seconds are omitted.
     */
    internal fun Long.toIso() = java.time.OffsetDateTime
        .ofInstant(java.time.Instant.ofEpochMilli(this), java.time.ZoneOffset.UTC)
        .toString()

    /**
     * Null input, or a string that OffsetDateTime cannot parse (for instance one without an
     * offset), yields null instead of throwing.
     */
    private fun parseTs(iso: String?): Long? = iso?.let {
        runCatching { java.time.OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull()
    }

    /**
     * Looks up names in members and categories at the moment of mapping, and an unknown id gives a
     * null name. That is why refresh() applies categories and merges outsider names before any
     * task is mapped.
     */
    private fun TaskDto.toUi() = UiTask(
        id = id, title = title, kind = kind, status = status, points = points,
        dueAtMillis = parseTs(dueAt), templateId = templateId, creatorId = creatorId,
        doerId = doerId,
        creatorName = members.value[creatorId],
        doerName = doerId?.let { members.value[it] },
        categoryName = categoryId?.let { cid -> categories.value.firstOrNull { it.id == cid }?.name },
    )

    private fun LedgerDto.toUi(): UiLedgerEntry {
        // Only these three types count as credits. Every other type, unknown ones included, is
        // shown as a debit, and the amount is passed through unchanged.
        val credit = type in setOf("earn", "mint", "escrow_refund")
        // Types with no case of their own show the note, or the raw type string if the note is
        // null.
        val label = when (type) {
            "mint" -> "Minted · ${note ?: "self task"}"
            "earn" -> "Earned · ${note ?: "task payout"}"
            "spend" -> note ?: "Spent"
            "escrow_hold" -> "Escrowed for a task"
            "escrow_refund" -> "Escrow returned"
            "expire" -> "Points expired"
            else -> note ?: type
        }
        // A missing or unparsable timestamp becomes 0L, so such entries sort as the oldest.
        return UiLedgerEntry(id, label, amount, credit, parseTs(createdAt) ?: 0L)
    }

    /**
     * The scope makes the concurrent fetches children of this call: if any one fails, its siblings
     * are cancelled and refresh() throws. Only the categories and outsider-name lookups are
     * guarded. Callers going through act() get that failure back as a message.
     */
    override suspend fun refresh() = coroutineScope {
        // Runs before any fetch, so every request below uses the refreshed session.
        remote.ensureFreshSession()
        val zone = ZoneId.systemDefault()
        // Both bounds are local midnights computed from dates, so a day that is 23 or 25 hours
        // long because of a clock change is still bounded correctly.
        val startOfDay = LocalDate.now().atStartOfDay(zone).toInstant().toEpochMilli()
        val endOfDay = LocalDate.now().plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()

        // Roster first (names needed everywhere).
        applyMembers(remote.familyMembers())
        // Counted from the roster alone, before the names of outsiders are merged in below.
        // This is never zero, so the "X/N approved" count always has a denominator.
        val familySize = members.value.size.coerceAtLeast(1)

        // These start together only after the roster is applied. Results are awaited later, in the
        // order the mapping needs them.
        val mineD = async { fetchMyTasks() }
        val marketD = async { fetchMarketTasks() }
        val postsD = async { fetchPostings() }
        val offersD = async { fetchOffers() }
        val feedD = async { remote.feed() }
        val ledgerD = async { fetchLedger() }
        val balD = async { fetchBalance() }
        val tplD = async { fetchTemplates() }
        val rewardsD = async { remote.rewards() }
        val approvalsD = async { remote.rewardApprovals() }
        val lotsD = async { remote.myLots(me) }
        // A failed categories load yields null instead of failing refresh().
        val catsD = async { runCatching { remote.categories() }.getOrNull() }

        // Categories FIRST — tasks below resolve their category name through it.
        catsD.await()?.let { list -> categories.value = list.map { UiCategory(it.id, it.name) } }

        // Awaited only after categories are stored, so the toUi() calls below can see category
        // names.
        val mine = mineD.await()
        val marketTasks = marketD.await()
        val posted = postsD.await()
        val offersDto = offersD.await()
        val feedDto = feedD.await()

        // Resolve names for anyone referenced beyond the (now fully loaded) roster.
        val needed = buildSet {
            // Collected into a set, so an id that appears in several tasks, offers or events is
            // requested at most once.
            mine.forEach { add(it.creatorId); it.doerId?.let(::add) }
            marketTasks.forEach { add(it.creatorId); it.doerId?.let(::add) }
            posted.forEach { add(it.creatorId); it.doerId?.let(::add) }
            offersDto.forEach { add(it.fromMemberId) }
            feedDto.forEach { e -> e.actorId?.let(::add) }
        }
        // If the lookup fails, names stay unresolved: tasks show a null name and offers or feed
        // events fall back to "Someone".
        val unknown = needed.filterNot { members.value.containsKey(it) }
        if (unknown.isNotEmpty()) {
            runCatching { remote.membersByIds(unknown) }.getOrNull()
                ?.let { members.value = members.value + it.associate { m -> m.id to m.displayName } }
        }

        // Take startOfDay=S and endOfDay=E. A self task due before S is dropped, while any other
        // overdue task stays in today. A task with no due date passes the first filter and counts
        // as 0 < E, so it lands in today, sorted last.
        val mineUi = mine.map { it.toUi() }
        // Today = tasks due before tomorrow; self tasks dated before today drop out.
        today.value = mineUi
            .filter { it.kind != "self" || it.dueAtMillis == null || it.dueAtMillis >= startOfDay }
            .filter { (it.dueAtMillis ?: 0L) < endOfDay }
            .sortedWith(compareBy(nullsLast<Long>()) { it.dueAtMillis })
        // A null due date counts as 0, which is never at or after E, so undated tasks never appear
        // here.
        upcoming.value = mineUi
            .filter { (it.dueAtMillis ?: 0L) >= endOfDay }
            .sortedBy { it.dueAtMillis }
        // My own postings are hidden from the market unless they are pool tasks.
        market.value = marketTasks.filter { it.creatorId != me || it.kind == "pool" }.map { it.toUi() }
        myPostings.value = posted.map { it.toUi() }

        // Offers → UiOffer (need task titles).
        val taskById = remote.tasksByIds(offersDto.map { it.taskId }).associateBy { it.id }
        // Titles come from a second batch fetch. If a task is missing from it, the offer shows "a
        // task" and is treated as kind "direct".
        offers.value = offersDto.map {
            val t = taskById[it.taskId]
            UiOffer(
                id = it.id,
                taskTitle = t?.title ?: "a task",
                fromName = members.value[it.fromMemberId] ?: "Someone",
                points = it.points,
                message = it.message,
                taskKind = t?.kind ?: "direct",
            )
        }

        // Feed → UiFeedEvent.
        val reactions = remote.reactions(feedDto.map { it.id })
        // Reactions are fetched once for all events and then filtered per event: counts tallies
        // every member's emoji, while mineReacts keeps only mine.
        feed.value = feedDto.map { e ->
            val actor = e.actorId?.let { members.value[it] } ?: "Someone"
            val mineReacts = reactions.filter { it.eventId == e.id && it.memberId == me }.map { it.emoji }.toSet()
            val counts = reactions.filter { it.eventId == e.id }.groupingBy { it.emoji }.eachCount()
            val taskTitle = e.payload["title"]?.jsonPrimitive?.content
            // Points that are absent or not an integer string become 0, which also selects the
            // no-points wording in renderFeedText.
            val points = e.payload["points"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
            UiFeedEvent(
                id = e.id, kind = e.kind, actorId = e.actorId, actorName = actor,
                taskId = e.payload["task_id"]?.jsonPrimitive?.content,
                title = taskTitle, points = points,
                text = renderFeedText(e.kind, actor, taskTitle ?: "a task", points, e.payload),
                action = renderFeedAction(e.kind, points, e.payload),
                timeMillis = parseTs(e.createdAt) ?: 0L,
                reactionCounts = counts, myReactions = mineReacts,
            )
        }

        val ledgerDto = ledgerD.await()
        ledger.value = ledgerDto.map { it.toUi() }
        // Only mint entries stamped at or after local midnight count toward today. An entry with
        // an unparsable timestamp counts as 0L and is excluded.
        mintedToday.value = ledgerDto
            .filter { it.type == "mint" && (parseTs(it.createdAt) ?: 0L) >= startOfDay }
            .sumOf { it.amount }

        balance.value = balD.await()

        // Unexpired credit lots.
        val nowMs = System.currentTimeMillis()
        // A lot whose expiry is missing, unparsable or not later than now is dropped. A missing
        // creation time falls back to now.
        lots.value = lotsD.await()
            .mapNotNull { d ->
                val exp = parseTs(d.expiresAt) ?: return@mapNotNull null
                if (exp <= nowMs) return@mapNotNull null
                UiLot(
                    id = d.id, amount = d.amountRemaining, minted = d.source == "minted",
                    earnedAtMillis = parseTs(d.createdAt) ?: nowMs, expiresAtMillis = exp,
                )
            }

        // Template summary: mode + points prefix ("Bounty · 3 LP · "), then the cadence label.
        templates.value = tplD.await().map { t ->
            val cadence = Recurrence.fromJson(t.recurrence).label()
            // A null points value shows as 0. Kinds other than market and pool get no prefix, so
            // only the cadence label is shown.
            val prefix = when (t.kind) {
                "market" -> "Bounty · ${t.points ?: 0} LP · "
                "pool" -> "Pool · ${t.points ?: 0} LP · "
                else -> ""
            }
            UiTemplate(t.id, t.title, prefix + cadence)
        }

        // Rewards + the approvals we need for the "X/N approved" counts.
        val rawApprovals = approvalsD.await()
        // Read after balance is set above, so affordable compares against this refresh's balance.
        val bal = balance.value
        rewards.value = rewardsD.await().map { d ->
            val isPrivate = d.kind == "private"
            val offeredByMe = isPrivate && d.creatorId == me          // I created the private offer
            val toMe = isPrivate && d.counterpartyId == me            // someone offered me this
            val otherName = if (isPrivate) {
                val otherId = if (d.creatorId == me) d.counterpartyId else d.creatorId
                otherId?.let { members.value[it] }
            } else null
            UiReward(
                id = d.id, title = d.title, description = d.description, cost = d.cost,
                isPrivate = isPrivate, status = d.status, offeredByMe = offeredByMe, toMe = toMe,
                counterpartyName = otherName,
                approvals = rawApprovals.count { it.rewardId == d.id },
                needed = familySize,
                iApproved = rawApprovals.any { it.rewardId == d.id && it.memberId == me },
                affordable = bal >= d.cost,
                // redeemable: active and either public or a private offer addressed to me
                canRedeem = d.status == "active" &&
                    (d.kind == "public" || d.counterpartyId == me),
            )
        }
    }

    // One-line feed text per event kind.
    private fun renderFeedText(kind: String, actor: String, title: String, points: Int, p: JsonObject): String =
        when (kind) {
            "task_completed" -> if (points > 0) "$actor crushed \"$title\" · +$points LP 🎉"
            else "$actor crushed \"$title\" 🎉"
            "gift_sent" -> {
                // A null or blank note leaves the text with no trailing quote.
                val to = p["to_name"]?.jsonPrimitive?.content ?: "someone"
                val note = p["note"]?.jsonPrimitive?.content
                val tail = if (note.isNullOrBlank()) "" else " — “$note”"
                "$actor thanked $to with $points LP 💝$tail"
            }
            "task_claimed" -> if (p["kind"]?.jsonPrimitive?.content == "assigned")
                "$actor accepted an assignment: \"$title\"" else "$actor is on it: \"$title\""
            "market_posted" -> "$actor posted a bounty: \"$title\" · $points LP"
            "reward_unlocked" -> "New family reward unlocked: \"$title\""
            "reward_proposed" -> "$actor proposed a family reward: \"$title\""
            "reward_redeemed" -> "$actor redeemed \"$title\" · $points LP"
            else -> "$actor · $kind · $title"   // fallback for events without a formatter
        }

    /**
     * Short action phrase for each event. Unknown kinds fall back to the kind with underscores
     * turned into spaces, e.g. "reward_redeemed" becomes "reward redeemed".
     */
    private fun renderFeedAction(kind: String, points: Int, p: JsonObject): String =
        when (kind) {
            "task_completed" -> if (points > 0) "crushed it · +$points LP 🎉" else "crushed it 🎉"
            "task_claimed" -> if (p["kind"]?.jsonPrimitive?.content == "assigned") "accepted the assignment" else "is on it"
            "market_posted" -> "posted it · $points LP"
            else -> kind.replace('_', ' ')
        }

    /**
     * Bypasses act(), so there is no full refresh and only categories reload. A failed reload
     * keeps the creation result, but a failed creation returns null.
     */
    override suspend fun addCategory(name: String): String? = runCatching {
        val msg = remote.createCategory(name)
        runCatching { remote.categories() }.getOrNull()
            ?.let { list -> categories.value = list.map { UiCategory(it.id, it.name) } }
        msg
    }.getOrNull()

    /**
     * Counts are narrowed with toInt(). Any failure returns an empty list, which looks the same as
     * having no data.
     */
    override suspend fun categoryReport(days: Int): List<UiReportRow> = runCatching {
        remote.categoryReport(days).map {
            UiReportRow(it.categoryName, it.memberName, it.done.toInt(), it.points.toInt())
        }
    }.getOrDefault(emptyList())

    /**
     * On success returns the block's message. If the block succeeds but the following refresh()
     * throws, the caller receives the error text even though the server change was already
     * applied.
     */
    private suspend fun act(block: suspend () -> String?): String? = try {
        val msg = block()
        refresh()
        msg
    } catch (e: Exception) {
        friendly(e.message)
    }

    /**
     * A one-off task is due at the anchor, stored as UTC; a repeating one becomes a template first
     * due at local midnight of its first date.
     */
    override suspend fun addSelfTask(title: String, anchorMillis: Long?, recurrence: Recurrence?, categoryId: String?) = act {
        addSelfTaskRequest(recurrence, title, anchorMillis, categoryId)
    }

    override suspend fun complete(task: UiTask) = act { completeTaskRequest(task) }

    /**
     * Each action below returns a fixed success message through act(), or friendly() text when the
     * request or the refresh fails.
     */
    override suspend fun cancelTask(taskId: String) = act {
        remote.cancelTask(taskId)
        "Task removed"
    }

    override suspend fun removeTemplate(templateId: String) = act {
        remote.deactivateTemplate(templateId)
        "Recurring task removed"
    }

    override suspend fun post(
        kind: String, title: String, points: Int,
        dueAtMillis: Long?, assigneeId: String?, message: String?,
        recurrence: Recurrence?, categoryId: String?,
    ) = act { postTaskRequest(recurrence, kind, title, dueAtMillis, points, categoryId, assigneeId, message) }

    override suspend fun claim(taskId: String) = act {
        remote.claimTask(taskId)
        "You're on it! 💪"
    }

    override suspend fun approve(taskId: String) = act {
        remote.approveCompletion(taskId)
        "Approved — points delivered"
    }

    override suspend fun respondOffer(offerId: String, action: String, counterPoints: Int?) = act {
        remote.respondOffer(offerId, action, counterPoints, null)
        // Any action other than accept or decline is reported as a counter-offer, whatever the
        // server does with it.
        when (action) {
            "accept" -> "Deal! Task accepted"
            "decline" -> "Offer declined"
            else -> "Counter-offer sent"
        }
    }

    override suspend fun react(eventId: Long, emoji: String, add: Boolean) = act { reactRequest(add, eventId, emoji) }

    override suspend fun gift(toMemberId: String, amount: Int, note: String?) = act {
        // The recipient's name is looked up from the map as it stood before act()'s refresh. An
        // unknown id shows "them".
        remote.giftPoints(toMemberId, amount, note)
        "Gift sent to ${members.value[toMemberId] ?: "them"} 💝"
    }

    override suspend fun invite(email: String) = act {
        // Only the message trims the address. createInvite receives the email exactly as passed.
        remote.createInvite(email)
        "Invite sent to ${email.trim()}"
    }

    override suspend fun createReward(kind: String, title: String, cost: Int, description: String?, counterpartyId: String?) = act {
        remote.createReward(kind, title, cost, description, counterpartyId)
        // Any kind other than "public" gets the private-reward message.
        if (kind == "public") "Reward proposed — needs the family's OK" else "Private reward offered"
    }
    override suspend fun approveReward(rewardId: String) = act { remote.approveReward(rewardId); "Approved" }
    override suspend fun removeReward(rewardId: String) = act { remote.removeReward(rewardId); "Reward removed" }
    override suspend fun purchaseReward(rewardId: String) = act { remote.purchaseReward(rewardId); "Redeemed! 🎁" }

    /**
     * Checks are substring matches tried top to bottom, and the first match wins. Unmatched text
     * is cut to 120 characters, and a null message gets the generic text.
     */
    private fun friendly(raw: String?): String = when {
        raw == null -> "Something went wrong"
        raw.contains("NO_SESSION") -> "Signed out — sign in again to sync"
        raw.contains("INSUFFICIENT_POINTS") -> "Not enough Life Points for that"
        raw.contains("ALREADY_CLAIMED") -> "Too slow — someone already snagged it"
        raw.contains("CANNOT_CLAIM_OWN") -> "You can't claim your own task"
        raw.contains("POOL_LIMIT_REACHED") -> "You already have the max pool tasks posted"
        raw.contains("POOL_POINTS_OUT_OF_RANGE") -> "Pool tasks pay 1–5 LP"
        raw.contains("TASK_ALREADY_COMMITTED") -> "Someone already committed to this task"
        raw.contains("PAYER_INSUFFICIENT") -> "The poster can't cover this right now"
        raw.contains("REWARD_NOT_ACTIVE") -> "That reward isn't available yet"
        raw.contains("NOT_YOUR_PRIVATE_REWARD") -> "That private reward isn't offered to you"
        raw.contains("BAD_COUNTERPARTY") -> "Pick who this private reward is for"
        raw.contains("BAD_RECIPIENT") -> "Pick who the gift is for"
        raw.contains("ASSIGNEE_REQUIRED") -> "Pick who this task is for"
        raw.contains("ASSIGNEE_NOT_IN_FAMILY") -> "They're not in your family"
        raw.contains("CANNOT_GIFT_SELF") -> "You can't gift yourself — nice try 😄"
        raw.contains("POINTS_REQUIRED") -> "Enter how many LP to send"
        else -> raw.take(120)
    }

    companion object {
        suspend fun create(remote: RemoteRepository): ServerFacade {
            // Fails with IllegalStateException when the account has no linked member, so no facade
            // is built.
            val me = remote.myMember() ?: error("No linked member")
            val roster = remote.familyMembers()
            val facade = ServerFacade(remote, me.id, roster.associate { it.id to it.displayName })
            facade.applyMembers(roster)
            // Prefs are set before the first refresh(). If that refresh throws, create() fails
            // with it, because nothing here catches it.
            facade.notifPrefs.value = parsePrefs(me.notifPrefs)
            facade.refresh()
            return facade
        }

        /** Stored boolean prefs laid over the defaults; non-boolean entries are ignored. */
        private fun parsePrefs(stored: kotlinx.serialization.json.JsonObject?): Map<String, Boolean> {
            // Only primitives that read as booleans are kept: a number like 1 is skipped, and a
            // null stored object leaves just the defaults.
            val parsed = stored?.mapNotNull { (k, v) ->
                (v as? JsonPrimitive)?.let { p -> p.booleanOrNull?.let { k to it } }
            }?.toMap().orEmpty()
            return NOTIF_DEFAULTS + parsed
        }
    }
}
