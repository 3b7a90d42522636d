/*
 * Wraps the Supabase client so the rest of the app reaches sign-in, table reads and server-side
 * procedures through one class. Reads go to tables through `postgrest[...]` with filters and
 * ordering built here, while most writes are RPC calls whose arguments are assembled into a
 * JsonObject keyed by `p_` names. Every method suspends and adds no retry or caching of its own,
 * so a failed call surfaces to the caller. Auth state is shared through the client, so member
 * lookups such as `myMember` return data only after a sign-in has produced a session.
 */
package com.gardevio.imonit.data.remote

import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Thin wrappers over Supabase Auth, table queries and RPC calls.
 */
class RemoteRepository {

    /**
     * A getter rather than a stored value, so `SupabaseModule.client` is read again on every use.
     */
    private val client get() = SupabaseModule.client

    // ── Auth ──
    val sessionStatus: StateFlow<SessionStatus> get() = client.auth.sessionStatus

    /** 若 access token 已过期/60 秒内即将过期，先刷新一次；没有会话时抛出 NO_SESSION。 */
    suspend fun ensureFreshSession() {
        // Callers can catch IllegalStateException and match the "NO_SESSION" message to tell
        // "signed out" apart from a network failure.
        val session = client.auth.currentSessionOrNull() ?: throw IllegalStateException("NO_SESSION")
        // Both sides are compared in whole epoch seconds; dividing milliseconds by 1000 drops the
        // fraction.
        val expiresAtSec = session.expiresAt.epochSeconds
        val nowSec = System.currentTimeMillis() / 1000
        // Example: expiresAt 1000 and now 950 gives 50, under 60, so a refresh runs; an
        // already-expired token gives a negative gap and refreshes too; a gap of exactly 60 does
        // not.
        if (expiresAtSec - nowSec < 60) {
            client.auth.refreshCurrentSession()
        }
    }

    /**
     * Email and password go to Supabase untouched; unlike the OTP calls below, nothing here is
     * trimmed.
     */
    suspend fun signUp(email: String, password: String) {
        client.auth.signUpWith(Email) { this.email = email; this.password = password }
    }

    suspend fun signIn(email: String, password: String) {
        client.auth.signInWith(Email) { this.email = email; this.password = password }
    }

    suspend fun signOut() = client.auth.signOut()

    suspend fun verifySignupCode(email: String, code: String) {
        // Both values are trimmed so pasted codes with stray spaces or newlines still match.
        client.auth.verifyEmailOtp(OtpType.Email.SIGNUP, email.trim(), code.trim())
    }

    suspend fun resendSignupCode(email: String) {
        client.auth.resendEmail(OtpType.Email.SIGNUP, email.trim())
    }

    // ── Family / membership ──
    suspend fun createFamily(name: String, displayName: String): String =
        client.postgrest.rpc("create_family", buildJsonObject {
            // The procedure's single return value is decoded straight into a String.
            put("p_name", name.trim()); put("p_display_name", displayName.trim())
        }).decodeAs()

    suspend fun createInvite(email: String) {
        client.postgrest.rpc("create_invite", buildJsonObject { put("p_email", email.trim()) })
    }

    /**
     * Returns null when the token matches nothing, because the procedure replies with a list of
     * rows and an empty list yields no first element.
     */
    suspend fun inviteInfo(token: String): InviteInfoDto? {
        val rows: List<InviteInfoDto> = client.postgrest.rpc("invite_info",
            buildJsonObject { put("p_token", token.trim()) }).decodeAs()
        return rows.firstOrNull()
    }

    suspend fun acceptInvite(token: String, displayName: String, password: String) {
        client.postgrest.rpc("accept_invite", buildJsonObject {
            put("p_token", token.trim()); put("p_display_name", displayName.trim())
            // The password is sent exactly as typed, with no trimming, so leading or trailing
            // spaces stay part of it.
            put("p_password", password)
        })
    }

    suspend fun claimInvite(code: String, displayName: String?) {
        client.postgrest.rpc("claim_invite", buildJsonObject {
            put("p_code", code.trim())
            // An empty or whitespace-only name becomes JSON null instead of an empty string.
            if (displayName.isNullOrBlank()) put("p_display_name", JsonNull)
            else put("p_display_name", displayName.trim())
        })
    }

    suspend fun myMember(): MemberDto? {
        // Without a signed-in user there is nothing to filter on, so null is returned before any
        // query is made.
        val uid = client.auth.currentUserOrNull()?.id ?: return null
        return client.postgrest["members"].select {
            filter { eq("auth_user_id", uid) }
            // At most one row is asked for, so if several members share the user id only the first
            // one the server returns is used.
            limit(1)
        }.decodeList<MemberDto>().firstOrNull()
    }

    /**
     * No filter is applied here; the result is every row the query is allowed to return.
     */
    suspend fun familyMembers(): List<MemberDto> =
        client.postgrest["members"].select().decodeList()

    suspend fun membersByIds(ids: List<String>): List<MemberDto> {
        // An empty id list returns at once, so no request with an empty IN filter is sent.
        if (ids.isEmpty()) return emptyList()
        return client.postgrest["members"].select { filter { isIn("id", ids) } }.decodeList()
    }

    /**
     * Results come back in no set order, since no ordering is requested.
     */
    suspend fun myActiveTasks(memberId: String): List<TaskDto> =
        client.postgrest["tasks"].select {
            filter {
                eq("doer_id", memberId)
                isIn("status", listOf("open", "accepted", "pending_approval"))
            }
        }.decodeList()

    /** Open market and pool listings, newest first. */
    suspend fun openMarketTasks(): List<TaskDto> =
        client.postgrest["tasks"].select {
            filter {
                isIn("kind", listOf("market", "pool"))
                eq("status", "open")
            }
            order("created_at", Order.DESCENDING)
        }.decodeList()

    /** Non-self tasks I created that are open, negotiating, accepted or pending approval,
     *  newest first. */
    suspend fun myPostings(memberId: String): List<TaskDto> =
        client.postgrest["tasks"].select {
            filter {
                eq("creator_id", memberId)
                // Tasks of kind "self" are left out even when this member created them.
                neq("kind", "self")
                isIn("status", listOf("open", "negotiating", "accepted", "pending_approval"))
            }
            order("created_at", Order.DESCENDING)
        }.decodeList()

    /** Offers sent to me that are still pending. */
    suspend fun pendingOffersFor(memberId: String): List<OfferDto> =
        client.postgrest["offers"].select {
            filter {
                eq("to_member_id", memberId)
                eq("status", "pending")
            }
        }.decodeList()

    /** Batch task lookup by id. */
    suspend fun tasksByIds(ids: List<String>): List<TaskDto> {
        // Skips the request on an empty list, as `membersByIds` does.
        if (ids.isEmpty()) return emptyList()
        return client.postgrest["tasks"].select {
            filter { isIn("id", ids) }
        }.decodeList()
    }

    // ── Feed ──
    suspend fun feed(limit: Long = 50): List<FeedEventDto> =
        client.postgrest["feed_events"].select {
            // Newest first with a cap of `limit` rows, so the default call gets the 50 latest
            // events.
            order("created_at", Order.DESCENDING)
            limit(limit)
        }.decodeList()

    suspend fun reactions(eventIds: List<Long>): List<FeedReactionDto> {
        // Callers usually pass the ids of events just loaded by `feed`; an empty list skips the
        // request.
        if (eventIds.isEmpty()) return emptyList()
        return client.postgrest["feed_reactions"].select {
            filter { isIn("event_id", eventIds) }
        }.decodeList()
    }

    // ── Points ──
    suspend fun ledgerFor(memberId: String): List<LedgerDto> =
        client.postgrest["ledger_entries"].select {
            filter { eq("member_id", memberId) }
            order("created_at", Order.DESCENDING)
            // Only the 100 most recent entries are returned, so older history is cut off.
            limit(100)
        }.decodeList()

    suspend fun myLots(memberId: String): List<LotDto> =
        client.postgrest["point_lots"].select {
            // Lots with nothing left are dropped, and the rest are sorted so the soonest-expiring
            // lot comes first.
            filter { eq("member_id", memberId); gt("amount_remaining", 0) }
            order("expires_at", Order.ASCENDING)
        }.decodeList()

    /**
     * The balance is computed by the server procedure and decoded as an Int.
     */
    suspend fun balance(memberId: String): Int =
        client.postgrest.rpc("available_balance", buildJsonObject { put("p_member", memberId) }).decodeAs()

    // ── Rewards ──
    suspend fun rewards(): List<RewardDto> =
        client.postgrest["rewards"].select { filter { neq("status", "removed") } }.decodeList()

    /** All reward approval votes, fetched whole. */
    suspend fun rewardApprovals(): List<RewardApprovalDto> =
        client.postgrest["reward_approvals"].select().decodeList()

    // ── Templates ──
    suspend fun myTemplates(memberId: String): List<TemplateDto> =
        client.postgrest["task_templates"].select {
            // Inactive templates are excluded, so a template disappears from this list after
            // `deactivateTemplate`.
            filter { eq("creator_id", memberId); eq("is_active", true) }
        }.decodeList()

    // ── Mutations ──
    // Optional arguments that are null are sent as JSON null.
    suspend fun createTask(kind: String, title: String, points: Int?, dueAt: String?, assigneeId: String?, message: String?, categoryId: String? = null): String =
        client.postgrest.rpc("create_task", buildJsonObject {
            // Notes are always sent as null; this method has no notes parameter, and the title is
            // not trimmed.
            put("p_kind", kind); put("p_title", title); put("p_notes", JsonNull)
            if (points != null) put("p_points", points) else put("p_points", JsonNull)
            if (dueAt != null) put("p_due_at", dueAt) else put("p_due_at", JsonNull)
            if (assigneeId != null) put("p_assignee", assigneeId) else put("p_assignee", JsonNull)
            if (message != null) put("p_message", message) else put("p_message", JsonNull)
            if (categoryId != null) put("p_category", categoryId) else put("p_category", JsonNull)
        }).decodeAs()

    /** Creates a recurring template; `rule` is passed through as-is. */
    suspend fun createTemplate(title: String, rule: JsonObject, firstDueAt: String, actionKind: String = "self", points: Int? = null, categoryId: String? = null) {
        // The template is created first and `materialize_recurrences` runs second; if the first
        // RPC throws, the second is never reached.
        client.postgrest.rpc("create_template", buildJsonObject {
            put("p_title", title)
            put("p_recurrence", rule)
            put("p_first_due", firstDueAt)
            put("p_kind", actionKind)
            if (points != null) put("p_points", points) else put("p_points", JsonNull)
            if (categoryId != null) put("p_category", categoryId) else put("p_category", JsonNull)
        })
        // Build any instances that are already due right away.
        client.postgrest.rpc("materialize_recurrences")
    }

    suspend fun categories(): List<CategoryDto> =
        client.postgrest["task_categories"].select { order("name", Order.ASCENDING) }.decodeList()

    /**
     * The trimmed name is sent and the procedure's return value is decoded as a String.
     */
    suspend fun createCategory(name: String): String =
        client.postgrest.rpc("create_category", buildJsonObject { put("p_name", name.trim()) }).decodeAs()

    /**
     * `days` goes straight to the server as the report's window length.
     */
    suspend fun categoryReport(days: Int): List<CategoryReportDto> =
        client.postgrest.rpc("category_report", buildJsonObject { put("p_days", days) }).decodeAs()

    /**
     * The procedure's return value is decoded as an Int.
     */
    suspend fun completeSelfTask(taskId: String): Int =
        client.postgrest.rpc("complete_self_task", buildJsonObject { put("p_task", taskId) }).decodeAs()

    suspend fun claimTask(taskId: String) {
        client.postgrest.rpc("claim_task", buildJsonObject { put("p_task", taskId) })
    }

    /** Submits the task as done, for the requester to approve. */
    suspend fun submitCompletion(taskId: String) {
        client.postgrest.rpc("submit_completion", buildJsonObject { put("p_task", taskId) })
    }

    /** Requester approving the completion. */
    suspend fun approveCompletion(taskId: String) {
        client.postgrest.rpc("approve_completion", buildJsonObject { put("p_task", taskId) })
    }

    /**
     * `action` is passed through as a plain string; what values it accepts is decided by the
     * server procedure.
     */
    suspend fun respondOffer(offerId: String, action: String, points: Int?, message: String?) {
        client.postgrest.rpc("respond_offer", buildJsonObject {
            put("p_offer", offerId); put("p_action", action)
            if (points != null) put("p_points", points) else put("p_points", JsonNull)
            if (message != null) put("p_message", message) else put("p_message", JsonNull)
        })
    }

    /** Cancels a task you posted. */
    suspend fun cancelTask(taskId: String) {
        client.postgrest.rpc("cancel_task", buildJsonObject { put("p_task", taskId) })
    }

    suspend fun deactivateTemplate(templateId: String) {
        client.postgrest.rpc("deactivate_template", buildJsonObject { put("p_template", templateId) })
    }

    /**
     * Returns the procedure's String result. A blank description becomes null, but only a null
     * counterparty becomes JSON null; an empty string is sent as is.
     */
    suspend fun createReward(kind: String, title: String, cost: Int, description: String?, counterparty: String?): String =
        client.postgrest.rpc("create_reward", buildJsonObject {
            put("p_kind", kind); put("p_title", title); put("p_cost", cost)
            if (description.isNullOrBlank()) put("p_description", JsonNull) else put("p_description", description.trim())
            if (counterparty == null) put("p_counterparty", JsonNull) else put("p_counterparty", counterparty)
        }).decodeAs()

    suspend fun approveReward(rewardId: String) {
        client.postgrest.rpc("approve_reward", buildJsonObject { put("p_reward", rewardId) })
    }

    /** Takes a reward off the board. */
    suspend fun removeReward(rewardId: String) {
        client.postgrest.rpc("remove_reward", buildJsonObject { put("p_reward", rewardId) })
    }

    /** Buys a reward with the calling member's points. */
    suspend fun purchaseReward(rewardId: String) {
        client.postgrest.rpc("purchase_reward", buildJsonObject { put("p_reward", rewardId) })
    }

    /** 上传当前设备的推送 token */
    suspend fun registerDeviceToken(token: String) {
        client.postgrest.rpc("register_device_token", buildJsonObject { put("p_token", token) })
    }

    /** 保存通知偏好（如 {"notif_request": false}） */
    suspend fun setNotifPrefs(prefs: Map<String, Boolean>) {
        client.postgrest.rpc("set_notif_prefs", buildJsonObject {
            // Prefs are nested as one JSON object under `p_prefs`, one boolean field per map
            // entry; an empty map sends an empty object.
            put("p_prefs", buildJsonObject { prefs.forEach { (k, v) -> put(k, v) } })
        })
    }

    /** Sends points to another member; a blank note is sent as null. */
    suspend fun giftPoints(toMemberId: String, amount: Int, note: String?) {
        client.postgrest.rpc("gift_points", buildJsonObject {
            // The amount is sent unchanged, with no local check on its sign or size.
            put("p_to", toMemberId); put("p_amount", amount)
            if (note.isNullOrBlank()) put("p_note", JsonNull) else put("p_note", note.trim())
        })
    }

    suspend fun addReaction(eventId: Long, memberId: String, emoji: String) {
        // Unlike most writes, this inserts directly into the table: a single-element list holding
        // one reaction built from the event id, member id and emoji in that order.
        client.postgrest["feed_reactions"].insert(listOf(FeedReactionDto(eventId, memberId, emoji)))
    }

    suspend fun removeReaction(eventId: Long, memberId: String, emoji: String) {
        // Only rows matching all three of event, member and emoji are deleted, so one reaction is
        // removed without touching the member's other emojis on that event.
        client.postgrest["feed_reactions"].delete {
            filter { eq("event_id", eventId); eq("member_id", memberId); eq("emoji", emoji) }
        }
    }
}
