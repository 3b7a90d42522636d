/*
 * Lists the app's six bottom-bar tabs. Each tab has the route the NavHost uses and the label shown
 * with it, and iconFor maps each tab to a filled Material icon.
 */
package com.gardevio.imonit.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

/** The bottom-bar tabs; [route] names each one in the NavHost. */
enum class Destination(val route: String, val label: String) {
    Today("today", "Today"),
    Calendar("calendar", "Calendar"),
    Market("market", "Market"),
    Feed("feed", "Feed"),
    Rewards("rewards", "Rewards"),
    Wallet("wallet", "Wallet"),
    ;

    companion object {
        /** Every tab, in the order the bottom bar shows them. */
        val BottomBar: List<Destination> = entries
    }
}

/**
 * There is no else branch, so the when must cover every entry, and a new tab will not compile
 * until it gets an icon here.
 */
fun iconFor(d: Destination): ImageVector = when (d) {
    Destination.Today -> Icons.Filled.Home
    Destination.Calendar -> Icons.Filled.DateRange
    Destination.Market -> Icons.Filled.ShoppingCart
    Destination.Feed -> Icons.Filled.Favorite
    Destination.Rewards -> Icons.Filled.Star
    Destination.Wallet -> Icons.Filled.AccountCircle
}
