package com.gardevio.imonit

/** Written by the build from the Maven properties of the same names; empty means solo mode. */
object BuildConfig {
    const val SUPABASE_URL = "${supabase.url}"
    const val SUPABASE_ANON_KEY = "${supabase.anonKey}"
}
