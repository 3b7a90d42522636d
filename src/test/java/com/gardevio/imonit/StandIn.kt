package com.gardevio.imonit

import com.gardevio.imonit.data.remote.RemoteRepository
import com.gardevio.imonit.data.remote.SupabaseModule
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.postgrest
import java.net.URL
import java.net.URLEncoder
import java.util.Properties
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The Supabase stand-in that the README's test command starts (stubs/supabase/start), as the
 * tests reach it: the app's own client for the member under test, and other members' devices.
 */
object StandIn {
    private fun env(name: String) = System.getenv(name) ?: error("$name is not set: start stubs/supabase as the README says")
    private val url = env("SUPABASE_URL")
    private val key = env("SUPABASE_ANON_KEY")
    const val PASSWORD = "hunter22"

    /** Points the app at the stand-in, signed out. */
    fun connectApp() = runBlocking {
        SupabaseModule.url = url
        SupabaseModule.anonKey = key
        runCatching { SupabaseModule.client.auth.signOut() }
    }

    fun newEmail(name: String) = "${name.lowercase()}-${UUID.randomUUID().toString().take(8)}@family.test"

    /** The code or invite token of the last message the stand-in "emailed" to [email]. */
    fun lastCode(email: String): String =
        Json.parseToJsonElement(URL(env("OUTBOX_URL") + "?email=" + URLEncoder.encode(email, "UTF-8")).readText())
            .jsonArray.last().jsonObject["code"]!!.jsonPrimitive.content

    /** Runs one statement on the stand-in's database, with its values as parameters. */
    fun sql(query: String, vararg args: Any?): List<List<Any?>> =
        // The driver is named rather than looked up: Robolectric's class loaders hide it from DriverManager.
        org.postgresql.Driver().connect("jdbc:" + env("SUPABASE_DB_URL"), Properties().apply { setProperty("user", "postgres") })!!.use { c ->
            c.prepareStatement(query).use { st ->
                args.forEachIndexed { i, a -> st.setObject(i + 1, a) }
                if (!st.execute()) return emptyList()
                val rs = st.resultSet
                buildList { while (rs.next()) add((1..rs.metaData.columnCount).map { rs.getObject(it) }) }
            }
        }

    /** Signs the app's own client up as a new member of a new family (or of [invitedBy]'s). */
    fun signUpApp(name: String, invitedBy: Device? = null): String = runBlocking {
        val email = newEmail(name)
        val remote = RemoteRepository()
        if (invitedBy != null) {
            invitedBy.rpc("create_invite", "p_email" to email)
            remote.acceptInvite(lastCode(email), name, PASSWORD)
            remote.signIn(email, PASSWORD)
        } else {
            remote.signUp(email, PASSWORD)
            remote.verifySignupCode(email, lastCode(email))
            remote.createFamily("$name's family", name)
        }
        email
    }

    /** Another member's phone: a client and session of its own. */
    class Device(val name: String, family: Device? = null) {
        val email = newEmail(name)
        private val client = createSupabaseClient(url, key) {
            install(Auth) {
                sessionManager = MemorySessionManager()
                codeVerifierCache = MemoryCodeVerifierCache()
            }
            install(Postgrest)
        }
        val memberId: String

        init {
            runBlocking {
                client.auth.signUpWith(Email) { email = this@Device.email; password = PASSWORD }
                client.auth.verifyEmailOtp(OtpType.Email.SIGNUP, email, lastCode(email))
                if (family == null) {
                    rpc("create_family", "p_name" to "$name's family", "p_display_name" to name)
                } else {
                    family.rpc("create_invite", "p_email" to email)
                    rpc("claim_invite", "p_code" to lastCode(email), "p_display_name" to name)
                }
            }
            memberId = sql("SELECT m.id::text FROM app.members m JOIN app.users u ON u.id = m.auth_user_id WHERE u.email = ?", email)[0][0] as String
        }

        /** Calls an RPC as this member; numbers and strings become JSON values. */
        fun rpc(fn: String, vararg params: Pair<String, Any?>): String = runBlocking {
            client.postgrest.rpc(fn, buildJsonObject {
                params.forEach { (k, v) -> put(k, if (v is Number) JsonPrimitive(v) else JsonPrimitive(v as String?)) }
            }).data
        }

        /** Posts a task as the app does, every parameter sent; returns its id. */
        fun createTask(kind: String, title: String, points: Int? = null, assignee: String? = null, message: String? = null) =
            rpc(
                "create_task", "p_kind" to kind, "p_title" to title, "p_notes" to null, "p_points" to points,
                "p_due_at" to null, "p_assignee" to assignee, "p_message" to message, "p_category" to null,
            ).trim('"')

        fun createReward(kind: String, title: String, cost: Int, counterparty: String? = null) =
            rpc("create_reward", "p_kind" to kind, "p_title" to title, "p_cost" to cost, "p_description" to null, "p_counterparty" to counterparty)

        /** Mints [lp] through self tasks. */
        fun earns(lp: Int) = repeat(lp / 10) { rpc("complete_self_task", "p_task" to createTask("self", "chore")) }

        fun balance(): Int = rpc("available_balance", "p_member" to memberId).trim().toInt()
    }
}
