package com.gardevio.imonit.data.remote

import com.gardevio.imonit.BuildConfig
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.serializer.KotlinXSerializer
import kotlinx.serialization.json.Json

/** The family server's client, built on first use from the build's settings. */
object SupabaseModule {
    /** From the build's supabase.url and supabase.anonKey; blank means solo mode. */
    internal var url: String = BuildConfig.SUPABASE_URL
    internal var anonKey: String = BuildConfig.SUPABASE_ANON_KEY

    fun isConfigured(): Boolean = url.isNotBlank() && anonKey.isNotBlank()

    val client: SupabaseClient by lazy {
        createSupabaseClient(url, anonKey) {
            install(Auth) {
                // The JVM build of the library would keep the session in java.util.prefs, outside
                // the app's own storage; the session lives as long as the app's process.
                sessionManager = MemorySessionManager()
                codeVerifierCache = MemoryCodeVerifierCache()
            }
            install(Postgrest)
            // Every table read is select=*, so columns the DTOs do not name are skipped.
            defaultSerializer = KotlinXSerializer(Json { ignoreUnknownKeys = true })
        }
    }
}
