package com.gardevio.imonit.ui.onboarding

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.gardevio.imonit.data.remote.RemoteRepository
import com.gardevio.imonit.data.remote.SupabaseModule
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Tracks who's signed in and which family they belong to. */
class SessionViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Null when Supabase isn't configured; every action then returns early and state stays
     * LocalOnly.
     */
    private val remote: RemoteRepository? =
        if (SupabaseModule.isConfigured()) RemoteRepository() else null

    private val _state = MutableStateFlow<SessionState>(
        if (remote == null) SessionState.LocalOnly else SessionState.Loading,
    )
    val state: StateFlow<SessionState> = _state

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    // Email waiting for its signup code; set after signUp, cleared once the
    // code is verified or the user backs out to sign-in.
    private val _pendingEmail = MutableStateFlow<String?>(null)
    val pendingEmail: StateFlow<String?> = _pendingEmail

    // Invite being redeemed, set by onInviteToken once the token checks out.
    // Cleared by cancelInvite.
    private val _inviteToken = MutableStateFlow<String?>(null)
    val inviteToken: StateFlow<String?> = _inviteToken
    private val _inviteFamilyName = MutableStateFlow<String?>(null)
    val inviteFamilyName: StateFlow<String?> = _inviteFamilyName

    /** One-shot success message shown once (e.g. "New code sent"); cleared by [clearNotice]. */
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy

    init {
        remote?.let { repo ->
            viewModelScope.launch {
                // Collection runs for the view model's lifetime, and each Authenticated status
                // re-reads the member row.
                repo.sessionStatus.collect { status ->
                    when (status) {
                        is SessionStatus.Authenticated -> refreshMember()
                        is SessionStatus.NotAuthenticated -> _state.value = SessionState.SignedOut
                        else -> _state.value = SessionState.Loading
                    }
                }
            }
        }
    }

    /**
     * Not exposed to the UI; only acceptInvite needs it, to sign in after the account is created.
     */
    private var inviteEmail: String? = null

    /** Looks up the invite behind a token from an invite link. */
    fun onInviteToken(token: String) {
        val repo = remote ?: return
        val clean = token.trim().takeIf { it.isNotEmpty() } ?: return
        // Skips a second lookup when the same link is delivered again.
        if (clean == _inviteToken.value) return // already showing this invite
        viewModelScope.launch {
            _error.value = null
            val info = runCatching { repo.inviteInfo(clean) }.getOrElse { e ->
                _error.value = friendly(e.message)
                return@launch
            }
            if (info == null) {
                _error.value = "This invite link is invalid or has expired — ask for a new one"
                return@launch
            }
            // Invite state is only set after the lookup returns a non-null result, so a bad or
            // failed token never replaces the invite currently shown.
            _inviteToken.value = clean
            _inviteFamilyName.value = info.familyName
            inviteEmail = info.email
        }
    }

    fun cancelInvite() {
        _inviteToken.value = null
        _inviteFamilyName.value = null
        inviteEmail = null
        _error.value = null
    }

    /** Set-your-password branch: new member, no account yet. */
    fun acceptInvite(displayName: String, password: String) {
        val repo = remote ?: return
        val token = _inviteToken.value ?: return
        val email = inviteEmail ?: return
        launchBusy {
            repo.acceptInvite(token, displayName, password)
            // Signs in with the email the invite was issued to; if acceptInvite throws, sign-in is
            // skipped and the invite stays so the user can retry.
            repo.signIn(email, password)
            cancelInvite()
        }
    }

    /** Claim-profile branch: the user already has an account. */
    fun joinFromInvite(displayName: String) {
        val repo = remote ?: return
        val token = _inviteToken.value ?: return
        launchBusy {
            repo.claimInvite(token, displayName)
            cancelInvite()
            refreshMember()
        }
    }

    private suspend fun refreshMember() {
        val repo = remote ?: return
        try {
            val me = repo.myMember()
            // Signed in but with no member row means the user still has to create or join a
            // family; a failed lookup lands there too, with the error shown.
            _state.value = if (me != null) SessionState.Ready(me) else SessionState.NeedsFamily
        } catch (e: Throwable) {
            _error.value = friendly(e.message)
            _state.value = SessionState.NeedsFamily
        }
    }

    /**
     * Inside the launchBusy lambda the innermost implicit receiver is the RemoteRepository, so
     * this signIn (like signOut, signUp, createFamily and claimInvite below) calls the repository
     * method rather than recursing into this view model.
     */
    fun signIn(email: String, password: String) = launchBusy { signIn(email, password) }

    fun signOut() = launchBusy { signOut() }

    /** Create an account and switch to entry of the emailed code. */
    fun signUp(email: String, password: String) {
        remote ?: return
        launchBusy {
            // The same trimmed email is kept so verifyCode and resendCode target the address that
            // was registered.
            signUp(email.trim(), password)
            _pendingEmail.value = email.trim()
        }
    }

    /** Submit the emailed code; on success the account is confirmed and signed in. */
    fun verifyCode(code: String) {
        val repo = remote ?: return
        val email = _pendingEmail.value ?: return
        launchBusy {
            repo.verifySignupCode(email, code)
            // Cleared only after the code verifies; on failure the user stays on code entry.
            _pendingEmail.value = null
        }
    }

    /** Re-send the signup code (covers an expired or never-arrived email). */
    fun resendCode() {
        val repo = remote ?: return
        val email = _pendingEmail.value ?: return
        // Runs outside launchBusy, so busy isn't raised and an earlier error isn't cleared first.
        viewModelScope.launch {
            try {
                repo.resendSignupCode(email)
                _notice.value = "New code sent"
            } catch (e: Throwable) {
                _error.value = friendly(e.message)
            }
        }
    }

    /** Back out of code entry to the sign-in/up form (clears any pending code). */
    fun backToSignIn() {
        _pendingEmail.value = null
        _error.value = null
    }

    fun clearNotice() {
        _notice.value = null
    }

    fun createFamily(familyName: String, displayName: String) = launchBusy {
        createFamily(familyName, displayName)
        refreshMember()
    }

    fun joinWithCode(code: String, displayName: String) = launchBusy {
        claimInvite(code, displayName)
        refreshMember()
    }

    /** Runs [block] against the remote repo, surfacing failures into [_error]. */
    private fun launchBusy(block: suspend RemoteRepository.() -> Unit) {
        val repo = remote ?: return
        viewModelScope.launch {
            _error.value = null
            _busy.value = true
            try {
                repo.block()
            } catch (e: Throwable) {
                _error.value = friendly(e.message)
            }
            // Reached on both success and failure, so the busy flag always drops.
            _busy.value = false
        }
    }

    /**
     * Branches are tested top to bottom on substrings, so an earlier match wins; a null message
     * gives the generic text and an unmatched one is shown unchanged.
     */
    private fun friendly(message: String?): String = when {
        message == null -> "Something went wrong"
        message.contains("INVALID_INVITE") -> "That invite code doesn't match anyone — check with the family"
        message.contains("ACCOUNT_EXISTS") -> "You already have an account — sign in instead"
        message.contains("ALREADY_LINKED") -> "This account is already in a family"
        message.contains("WEAK_PASSWORD") -> "Pick a password of at least 6 characters"
        // Supabase: wrong email/password.
        message.contains("invalid_credentials") || message.contains("Invalid login") ->
            "Wrong email or password"
        // Email address not confirmed yet.
        message.contains("Email not confirmed") || message.contains("email_not_confirmed") ->
            "Confirm your email first — check your inbox for the code"
        // Supabase says this of a wrong code too, so it is matched before "expired".
        message.contains("Token has expired or is invalid") ->
            "That code isn't right — double-check and try again"
        // Emailed code has expired.
        message.contains("otp_expired") || message.contains("expired") ->
            "That code expired — tap Resend for a new one"
        message.contains("invalid") && message.lowercase().contains("otp") ->
            "That code isn't right — double-check and try again"
        // Supabase: signing up with an already-registered email.
        message.contains("User already registered") || message.contains("already been registered") ->
            "That email already has an account — try signing in"
        else -> message
    }
}
