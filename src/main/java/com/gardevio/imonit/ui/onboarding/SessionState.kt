package com.gardevio.imonit.ui.onboarding

import com.gardevio.imonit.data.remote.MemberDto

/** Where the user is in onboarding. */
sealed interface SessionState {
    /** Session still being resolved. */
    data object Loading : SessionState

    /** Using the app without a signed-in session. */
    data object LocalOnly : SessionState

    /** Signed out. */
    data object SignedOut : SessionState

    /** Signed in but not yet in a Family. */
    data object NeedsFamily : SessionState

    /** In a Family, with the resolved member. */
    data class Ready(val member: MemberDto) : SessionState
}
