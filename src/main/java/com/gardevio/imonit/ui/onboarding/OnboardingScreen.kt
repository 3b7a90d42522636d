/*
 * Runs sign-in, sign-up and family setup as one scrolling column. It picks a single step from the
 * session view model's flows and shows progress, error and notice text below that step. Each step
 * disables its inputs while busy and only calls view-model actions, so the step changes only when
 * the collected flows or hasFamily change. A notice is copied into local state so it stays on
 * screen after the view model clears it. NameField and PasswordField give the steps the same
 * inputs.
 */
package com.gardevio.imonit.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Onboarding while a family server is configured. [hasFamily] is false while signed out (sign in,
 * sign up with an emailed code, or take up an invite link with a new account) and true once signed
 * in but not yet in a family (create one, join with a code or from an invite link, or sign out).
 */
@Composable
fun OnboardingScreen(vm: SessionViewModel, hasFamily: Boolean) {
    // Each collected flow recomposes the screen when it changes. pendingEmail and inviteToken also
    // decide which step is shown.
    val error by vm.error.collectAsState()
    val busy by vm.busy.collectAsState()
    val pendingEmail by vm.pendingEmail.collectAsState()
    val inviteToken by vm.inviteToken.collectAsState()
    val inviteFamilyName by vm.inviteFamilyName.collectAsState()
    val notice by vm.notice.collectAsState()
    // The view model's notice is one-shot, so it is copied here and cleared there; the copy shows
    // until the step changes.
    var shownNotice by remember(hasFamily, pendingEmail, inviteToken) { mutableStateOf<String?>(null) }
    // Runs again whenever the notice value changes; a null notice leaves the copy already shown
    // untouched.
    LaunchedEffect(notice) {
        notice?.let {
            shownNotice = it
            vm.clearNotice()
        }
    }
    // "I already have an account" on an invite switches to the sign-in form; the invite is kept,
    // so signing in leads on to joining it.
    var signInInstead by remember(inviteToken) { mutableStateOf(false) }

    // The tabs get their background from the Scaffold; onboarding has none, so it draws its own.
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Used as a generic phrase until the invite's family name is known.
            val familyName = inviteFamilyName ?: "your family"
            val email = pendingEmail
            // The first matching branch wins. For example, signed out with an invite and a pending
            // email shows the invite step; once signInInstead is set, the same state falls through
            // to the code step instead.
            when {
                !hasFamily && inviteToken != null && !signInInstead ->
                    NewAccountInviteStep(vm, familyName, busy, onHaveAccount = { signInInstead = true })
                !hasFamily && email != null -> CodeStep(vm, email, busy)
                // inviteFor carries the family name only while an invite is pending, which changes
                // the prompt and adds a Cancel button.
                !hasFamily -> SignInStep(vm, busy, inviteFor = inviteToken?.let { familyName })
                // Reached only when hasFamily is true, that is, signed in but not yet in a family.
                // A pending invite takes priority over the create-or-join form.
                inviteToken != null -> JoinInviteStep(vm, familyName, busy)
                else -> FamilyStep(vm, busy)
            }
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Error and notice sit under whichever step is shown, so they stay visible across
            // steps.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
            shownNotice?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}

@Composable
private fun SignInStep(vm: SessionViewModel, busy: Boolean, inviteFor: String?) {
    // Typed values live in this step's composition, so switching to another step discards them.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Both buttons share this check, so fields holding only whitespace count as empty.
    val filled = email.isNotBlank() && password.isNotBlank()
    Text("Welcome", style = MaterialTheme.typography.headlineMedium)
    Text(
        if (inviteFor != null) "Sign in, then join $inviteFor." else "Sign in, or create an account with your email.",
        color = MaterialTheme.colorScheme.secondary,
        style = MaterialTheme.typography.bodyMedium,
    )
    OutlinedTextField(
        value = email,
        onValueChange = { email = it },
        label = { Text("Email") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        singleLine = true,
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
    )
    PasswordField(password, { password = it }, busy)
    // The email is trimmed but the password is sent exactly as typed, spaces included.
    Button(onClick = { vm.signIn(email.trim(), password) }, enabled = filled && !busy, modifier = Modifier.fillMaxWidth()) {
        Text("Sign in")
    }
    // A new account first gets a code by email; the code step follows.
    OutlinedButton(onClick = { vm.signUp(email, password) }, enabled = filled && !busy, modifier = Modifier.fillMaxWidth()) {
        Text("Create account")
    }
    // Offered only when this form was reached from an invite, letting the user drop the invite and
    // stay on plain sign-in.
    if (inviteFor != null) {
        TextButton(onClick = vm::cancelInvite, enabled = !busy) { Text("Cancel") }
    }
}

@Composable
private fun CodeStep(vm: SessionViewModel, email: String, busy: Boolean) {
    var code by remember { mutableStateOf("") }
    Text("Check your email", style = MaterialTheme.typography.headlineMedium)
    Text(
        "We sent a code to $email. Enter it to finish creating your account.",
        color = MaterialTheme.colorScheme.secondary,
        style = MaterialTheme.typography.bodyMedium,
    )
    // Every edit is trimmed, so pasted codes with surrounding spaces are accepted and a space can
    // never be typed in.
    OutlinedTextField(
        value = code,
        onValueChange = { code = it.trim() },
        label = { Text("Code") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
    )
    Button(onClick = { vm.verifyCode(code) }, enabled = code.isNotBlank() && !busy, modifier = Modifier.fillMaxWidth()) {
        Text("Verify")
    }
    // Both stay on this screen. Which step appears next depends on how the view model then updates
    // pendingEmail.
    TextButton(onClick = vm::resendCode, enabled = !busy) { Text("Resend code") }
    TextButton(onClick = vm::backToSignIn, enabled = !busy) { Text("Back to sign in") }
}

/** Signed out with an invite link: the account is made for the invited email, so no email field. */
@Composable
private fun NewAccountInviteStep(vm: SessionViewModel, familyName: String, busy: Boolean, onHaveAccount: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Text("Join $familyName", style = MaterialTheme.typography.headlineMedium)
    Text(
        "Pick the name the family sees and a password for your new account.",
        color = MaterialTheme.colorScheme.secondary,
        style = MaterialTheme.typography.bodyMedium,
    )
    NameField(name, { name = it }, busy)
    PasswordField(password, { password = it }, busy)
    // The name is trimmed before sending; the password is not.
    Button(
        onClick = { vm.acceptInvite(name.trim(), password) },
        enabled = name.isNotBlank() && password.isNotBlank() && !busy,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Join") }
    // Sets signInInstead in the parent, which is remembered per invite token, so a different
    // invite brings this step back.
    TextButton(onClick = onHaveAccount, enabled = !busy) { Text("I already have an account") }
    TextButton(onClick = vm::cancelInvite, enabled = !busy) { Text("Cancel") }
}

/** Signed in with an invite link: only the name is missing. */
@Composable
private fun JoinInviteStep(vm: SessionViewModel, familyName: String, busy: Boolean) {
    var name by remember { mutableStateOf("") }
    Text("Join $familyName", style = MaterialTheme.typography.headlineMedium)
    NameField(name, { name = it }, busy)
    // No invite is passed here; the view model already holds it as inviteToken.
    Button(
        onClick = { vm.joinFromInvite(name.trim()) },
        enabled = name.isNotBlank() && !busy,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Join") }
    TextButton(onClick = vm::cancelInvite, enabled = !busy) { Text("Cancel") }
    TextButton(onClick = vm::signOut, enabled = !busy) { Text("Sign out") }
}

/** Signed in without a family: one name field serves both creating and joining. */
@Composable
private fun FamilyStep(vm: SessionViewModel, busy: Boolean) {
    // The name is shared by both forms below, so it must be filled in before either button
    // enables.
    var name by remember { mutableStateOf("") }
    var familyName by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    Text("Your family", style = MaterialTheme.typography.headlineMedium)
    NameField(name, { name = it }, busy)

    Text("Start a new family", style = MaterialTheme.typography.titleMedium)
    OutlinedTextField(
        value = familyName,
        onValueChange = { familyName = it },
        label = { Text("Family name") },
        singleLine = true,
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
    )
    // Needs both the family's name and the member's own name, each trimmed.
    Button(
        onClick = { vm.createFamily(familyName.trim(), name.trim()) },
        enabled = familyName.isNotBlank() && name.isNotBlank() && !busy,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Create family") }

    HorizontalDivider(Modifier.padding(vertical = 8.dp))
    Text("Or join one", style = MaterialTheme.typography.titleMedium)
    // Trimmed on every edit, like the emailed code, so a pasted invite code with spaces still
    // works.
    OutlinedTextField(
        value = code,
        onValueChange = { code = it.trim() },
        label = { Text("Invite code") },
        singleLine = true,
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
    )
    // The code is already trimmed by its field; only the name is trimmed here.
    Button(
        onClick = { vm.joinWithCode(code, name.trim()) },
        enabled = code.isNotBlank() && name.isNotBlank() && !busy,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Join family") }

    // Lets someone who signed in with the wrong account start over.
    TextButton(onClick = vm::signOut, enabled = !busy) { Text("Sign out") }
}

@Composable
private fun NameField(value: String, onChange: (String) -> Unit, busy: Boolean) {
    // Disabled while busy, like every other input on these steps.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text("Your name") },
        singleLine = true,
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun PasswordField(value: String, onChange: (String) -> Unit, busy: Boolean) {
    // Masks the text and asks for a password keyboard. The value is passed back exactly as typed.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text("Password") },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
    )
}
