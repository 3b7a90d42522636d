/*
 * Chooses the top-level screen from the session view model's state and, once a session is usable,
 * hosts the bottom-navigation shell. ImOnItApp observes SessionState and sends Loading to a
 * spinner, SignedOut and NeedsFamily to onboarding, and LocalOnly and Ready to MainScaffold, with
 * a sign-out callback only for Ready. MainScaffold creates one MainViewModel and passes that same
 * instance to every tab destination, so all tabs share its state. It also turns the view model's
 * messages into snackbars.
 */
package com.gardevio.imonit.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.gardevio.imonit.ui.onboarding.OnboardingScreen
import com.gardevio.imonit.ui.onboarding.SessionState
import com.gardevio.imonit.ui.onboarding.SessionViewModel

@Composable
fun ImOnItApp(inviteToken: String? = null) {
    val vm: SessionViewModel = viewModel()
    // Each new session state triggers a recomposition, which reruns the when below and can swap
    // the whole screen.
    val state by vm.state.collectAsState()
    // Hand a non-blank invite token to the session view model whenever the token changes.
    LaunchedEffect(inviteToken) { if (!inviteToken.isNullOrBlank()) vm.onInviteToken(inviteToken) }
    // LocalOnly passes null for onSignOut, so the Wallet page gets no sign-out action without a
    // signed-in session.
    when (val s = state) {
        is SessionState.Loading -> Box(Modifier.fillMaxSize()) {
            CircularProgressIndicator(Modifier.align(Alignment.Center))
        }
        is SessionState.SignedOut -> OnboardingScreen(vm, hasFamily = false)
        is SessionState.NeedsFamily -> OnboardingScreen(vm, hasFamily = true)
        is SessionState.LocalOnly -> MainScaffold(null)
        is SessionState.Ready -> MainScaffold(onSignOut = { vm.signOut() })
    }
}

/** Bottom-nav shell. [onSignOut] is non-null only when signed in (Wallet page). */
@Composable
private fun MainScaffold(onSignOut: (() -> Unit)?) {
    // Obtained once here, outside the NavHost, so every destination below receives this same
    // instance rather than a per-route one.
    val vm: MainViewModel = viewModel()
    val nav = rememberNavController()
    val current by nav.currentBackStackEntryAsState()
    val dest = current?.destination
    val snackbar = remember { SnackbarHostState() }

    LaunchedEffect(Unit) {
        // showSnackbar suspends until the snackbar is dismissed, so messages appear one at a time
        // in the order they are emitted.
        vm.messages.collect { msg ->
            snackbar.showSnackbar(message = msg)
        }
    }

    // Notify the view model each time the app comes to the foreground.
    LifecycleEventEffect(Lifecycle.Event.ON_START) { vm.onAppForeground() }

    // Ask for notification permission on Android 13+ if it isn't granted yet.
    val ctx = LocalContext.current
    // The result callback is empty, so denying the permission changes nothing in the UI.
    val notifPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Keyed on Unit, so this runs when MainScaffold enters composition, and again if it is left
    // and re-entered after a session change.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                // Matching against the destination's hierarchy also marks a tab selected when the
                // current destination is nested under its route.
                Destination.BottomBar.forEach { d ->
                    NavigationBarItem(
                        selected = dest?.hierarchy?.any { it.route == d.route } == true,
                        onClick = {
                            nav.navigate(d.route) {
                                // Popping to Today before each tab switch keeps at most one tab
                                // entry above Today, and saveState keeps the popped tab's state
                                // for later.
                                popUpTo(Destination.Today.route) { saveState = true }
                                // Reselecting the tab already on top does not push a second copy
                                // of it.
                                launchSingleTop = true
                                // Restores the state saved when this tab was last popped, so
                                // returning to a tab brings back where it was left.
                                restoreState = true
                            }
                        },
                        icon = { Icon(iconFor(d), contentDescription = d.label) },
                        label = { Text(d.label) },
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(hostState = snackbar) },
    ) { padding ->
        NavHost(
            navController = nav,
            startDestination = Destination.Today.route,
            modifier = Modifier.padding(padding),
        ) {
            composable(Destination.Today.route) { TodayDestination(vm) }
            composable(Destination.Calendar.route) { CalendarDestination(vm) }
            composable(Destination.Market.route) { MarketDestination(vm) }
            composable(Destination.Feed.route) { FeedDestination(vm) }
            composable(Destination.Rewards.route) { RewardsDestination(vm) }
            // Wallet is the only destination that receives onSignOut, which is null in local-only
            // mode.
            composable(Destination.Wallet.route) { WalletDestination(vm, onSignOut) }
        }
    }
}
