package com.gardevio.imonit.ui

import androidx.compose.runtime.Composable
import com.gardevio.imonit.ui.calendar.CalendarScreen
import com.gardevio.imonit.ui.feed.FeedScreen
import com.gardevio.imonit.ui.market.MarketScreen
import com.gardevio.imonit.ui.rewards.RewardsScreen
import com.gardevio.imonit.ui.today.TodayScreen
import com.gardevio.imonit.ui.wallet.WalletScreen

// One entry point per tab, so the NavHost in ImOnItApp names no screen package directly.

@Composable
fun TodayDestination(vm: MainViewModel) = TodayScreen(model = vm)

@Composable
fun CalendarDestination(vm: MainViewModel) = CalendarScreen(vm)

@Composable
fun MarketDestination(vm: MainViewModel) = MarketScreen(vm)

@Composable
fun FeedDestination(vm: MainViewModel) = FeedScreen(vm)

@Composable
fun RewardsDestination(vm: MainViewModel) = RewardsScreen(model = vm)

/** [onSignOut] is null in solo mode, where there is no account to leave. */
@Composable
fun WalletDestination(vm: MainViewModel, onSignOut: (() -> Unit)?) = WalletScreen(vm, onSignOut)
