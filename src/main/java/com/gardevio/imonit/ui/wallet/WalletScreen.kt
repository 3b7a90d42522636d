/*
 * Draws the wallet tab from MainViewModel's flows. WalletScreen collects balance, lots, ledger and
 * settings, sums the lots into minted and earned totals, and hands plain values to WalletContent
 * inside a pull-to-refresh box whose pull calls vm.refresh. WalletContent lays everything out in
 * one LazyColumn: lot rows and the forecast appear only in server mode, and ledger rows appear in
 * both modes. Three boolean flags held in WalletScreen open the gift, invite and notification
 * sheets. Each sheet reports back through callbacks, and its flag is cleared once the view model
 * has been called. ForecastChart, LotRow and LedgerRow turn epoch-millisecond times into a step
 * chart, day counts and short dates in the device's zone.
 */
package com.gardevio.imonit.ui.wallet

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.gardevio.imonit.ui.MainViewModel
import com.gardevio.imonit.ui.model.UiLedgerEntry
import com.gardevio.imonit.ui.model.UiLot

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Milliseconds in one day. Used to turn millisecond gaps into whole days and to turn the forecast
 * span into milliseconds.
 */
private const val DAY_MS = 86_400_000L
/**
 * Width of the forecast chart's time axis in days. 61 × DAY_MS = 5,270,400,000 ms separate now
 * (the left edge) from the right edge.
 */
private const val FORECAST_DAYS = 61L

/**
 * Wallet: balance, minted vs. earned points, an expiry forecast and the
 * ledger, with pull-to-refresh and the gift, invite and notification sheets.
 * [onSignOut] is non-null only while signed in, and then adds a "Sign out" button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WalletScreen(vm: MainViewModel, onSignOut: (() -> Unit)?) {
    val balance by vm.balance.collectAsState()
    val mintedToday by vm.mintedToday.collectAsState()
    val ledger by vm.ledger.collectAsState()
    val lots by vm.lots.collectAsState()
    val serverMode by vm.serverMode.collectAsState()
    val refreshing by vm.refreshing.collectAsState()
    val members by vm.members.collectAsState()
    val facade by vm.facade.collectAsState()

    // Each flag is local UI state kept across recompositions. Setting it true shows the matching
    // sheet below, and that sheet's dismiss or action callback sets it back to false.
    var showInvite by remember { mutableStateOf(false) }
    var showGift by remember { mutableStateOf(false) }
    var showNotif by remember { mutableStateOf(false) }

    // Minted and earned come from the lots alone and are shown separately from the balance value.
    val minted = lots.filter { it.minted }.sumOf { it.amount }
    val earned = lots.filter { !it.minted }.sumOf { it.amount }

    // The refresh indicator is driven only by vm.refreshing, not by the vm.refresh callback
    // returning.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = vm::refresh,
        modifier = Modifier.fillMaxSize(),
    ) {
        WalletContent(
            serverMode, onSignOut, balance, minted, earned, mintedToday, lots, ledger,
            onGift = { showGift = true },
            onNotifications = { showNotif = true },
            onInvite = { showInvite = true },
        )
    }

    if (showInvite) {
        // The address is handed to vm.invite and the sheet closes at once, without waiting for any
        // result.
        InviteSheet(
            onDismiss = { showInvite = false },
            onInvite = { email -> vm.invite(email); showInvite = false },
        )
    }

    if (showNotif) {
        // The sheet reads and writes prefs through vm itself, so it only needs a dismiss callback.
        NotificationSettingsSheet(vm, onDismiss = { showNotif = false })
    }

    if (showGift) {
        // Every member is listed except the one whose id equals facade.myMemberId, so the user
        // cannot pick themselves. The current balance caps the amount the sheet accepts.
        GiftSheet(
            others = members.filterKeys { it != facade.myMemberId },
            balance = balance,
            onDismiss = { showGift = false },
            onGift = { to, amount, note -> vm.gift(to, amount, note); showGift = false },
        )
    }
}

/**
 * The tab's body: the balance card, the gift, invite and notification buttons and the ledger;
 * family mode ([serverMode]) adds the expiry forecast and the expiring lots.
 */
@Composable
private fun WalletContent(
    serverMode: Boolean,
    onSignOut: (() -> Unit)?,
    balance: Int,
    minted: Int,
    earned: Int,
    mintedToday: Int,
    lots: List<UiLot>,
    ledger: List<UiLedgerEntry>,
    onGift: () -> Unit,
    onNotifications: () -> Unit,
    onInvite: () -> Unit,
) {
    // The balance card and the forecast card read State, so the plain values are wrapped here.
    val balanceState = rememberUpdatedState(balance)
    val mintedTodayState = rememberUpdatedState(mintedToday)
    val lotsState = rememberUpdatedState(lots)
    // The list fills the refresh box so a pull anywhere in the tab reaches it.
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 16.dp),
    ) {
        // Minted and earned are passed as plain ints, while balance and minted-today go in as the
        // State wrappers made above.
        item { with(LifePointsItem(minted, earned, mintedTodayState, balanceState)) { invoke() } }
        // Solo mode keeps these too: there they answer that signing in is needed.
        item {
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                TextButton(onClick = onGift) { Text("Send a gift") }
                TextButton(onClick = onInvite) { Text("Invite") }
                TextButton(onClick = onNotifications) { Text("Notifications") }
            }
        }
        // Lot rows and the expiry forecast appear only in server mode. The History section below
        // is added in both modes.
        if (serverMode) {
            // Without lots there is nothing to forecast or list.
            if (lots.isNotEmpty()) {
                // Like the balance card, WalletLotsItem receives the State wrapper rather than the
                // list.
                item { WalletLotsItem(lotsState) }
                item { SectionTitle("Expiring points") }
                // Lot ids are strings and ledger ids numbers, so the two kinds of key never clash.
                items(lots, key = { it.id }) { LotRow(it) }
            }
        }
        item { SectionTitle("History") }
        // When the ledger is empty, a hint takes the place of the rows and items(ledger) adds
        // nothing. The History title still shows.
        if (ledger.isEmpty()) {
            item {
                Text(
                    "Nothing yet — complete a task to earn Life Points.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.secondary,
                )
            }
        }
        items(ledger, key = { it.id }) { LedgerRow(it) }
        // The sign-out button is added last, only when onSignOut is non-null, and it calls that
        // callback directly.
        onSignOut?.let { signOut ->
            item {
                OutlinedButton(onClick = signOut, modifier = Modifier.fillMaxWidth().padding(top = 24.dp)) {
                    Text("Sign out")
                }
            }
        }
    }
}

/**
 * Section heading with 20dp above and 8dp below, so each section stands apart from the rows before
 * it.
 */
@Composable
internal fun SectionTitle(title: String) {
    Text(
        title,
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
    )
}

/**
 * Legend entry: an 8dp Spacer filled with the colour as a circle, a 6dp gap, then the label in the
 * small secondary text style.
 */
@Composable
internal fun LegendDot(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Spacer(Modifier.size(8.dp).background(color, CircleShape))
        Spacer(Modifier.width(6.dp))
        Text(
            label,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary,
        )
    }
}

/**
 * Step chart of how many points remain over the next FORECAST_DAYS days. It starts at the sum of
 * all lot amounts and drops by each lot's amount at that lot's expiry time.
 */
@Composable
internal fun ForecastChart(lots: List<UiLot>, modifier: Modifier = Modifier) {
    val primary = MaterialTheme.colorScheme.primary
    val grid = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)
    Canvas(modifier) {
        // Now is read on every draw, so the chart's left edge is always the moment of drawing.
        val now = System.currentTimeMillis()
        val spanMs = FORECAST_DAYS * DAY_MS
        val total = lots.sumOf { it.amount }.toFloat()
        // Nothing is drawn when there are no lots or when the amounts sum to zero or less. This
        // also keeps y from dividing by zero.
        if (total <= 0f) return@Canvas

        // Maps a time to a horizontal position. Times before now clamp to the left edge, and times
        // past the span clamp to the right edge. Example: a lot expiring 30.5 days from now on a
        // 610px-wide canvas lands at 30.5/61 × 610 = 305px.
        fun x(t: Long) = (t - now).coerceIn(0L, spanMs).toFloat() / spanMs * size.width
        // Maps a point count to a vertical position inside pad. The full total lands at pad (the
        // top) and 0 lands at height − pad (the bottom). Example: total 100, height 100px, pad 3px
        // and value 50 give 3 + 0.5 × 94 = 50px.
        fun y(value: Float, pad: Float) = pad + (1f - value / total) * (size.height - 2 * pad)

        val pad = 3.dp.toPx()
        // Three gridlines mark the full total, half of it and zero.
        for (frac in listOf(0f, 0.5f, 1f)) {
            val gy = y(frac * total, pad)
            drawLine(
                grid,
                Offset(0f, gy),
                Offset(size.width, gy),
                strokeWidth = 1.dp.toPx(),
            )
        }

        val path = Path()
        path.moveTo(0f, y(total, pad))
        var remaining = total
        // Lots are walked in expiry order, so remaining only falls as x moves right. Example: lots
        // of 40 and 60 expiring at day 10 and day 30 draw 100 until day 10, then 60 until day 30,
        // then 0 out to the edge. Lots that have already expired all drop at the left edge.
        for (lot in lots.sortedBy { it.expiresAtMillis }) {
            val drop = x(lot.expiresAtMillis)
            path.lineTo(drop, y(remaining, pad)) // step down AT the expiry instant
            remaining -= lot.amount
            path.lineTo(drop, y(remaining, pad))
        }
        // Extends the last level to the right edge. The value is clamped at zero so it never maps
        // below the baseline.
        path.lineTo(size.width, y(remaining.coerceAtLeast(0f), pad))

        // The fill copies the step line and closes it along the bottom edge. The area under the
        // line is shaded at 12% alpha, and the 2dp stroke is drawn on top afterwards.
        val fill = Path().apply {
            addPath(path)
            lineTo(size.width, y(0f, pad))
            lineTo(0f, y(0f, pad))
            close()
        }
        drawPath(fill, primary.copy(alpha = 0.12f))
        drawPath(path, primary, style = Stroke(width = 2.dp.toPx()))
    }
}

/**
 * One lot: its amount and when it was minted or earned, with the time left until expiry on the
 * right, coloured by urgency.
 */
@Composable
internal fun LotRow(lot: UiLot) {
    val now = System.currentTimeMillis()
    // Whole days left, truncated toward zero by integer division. Example: 2.9 days left gives 2,
    // and anything under one day, or already past, gives 0 or less.
    val daysLeft = ((lot.expiresAtMillis - now) / DAY_MS).toInt()
    // Tint thresholds: 3 days or less uses the error colour, 4 to 14 days uses tertiary, and more
    // than 14 uses secondary.
    val tint = when {
        daysLeft <= 3 -> MaterialTheme.colorScheme.error
        daysLeft <= 14 -> MaterialTheme.colorScheme.tertiary
        else -> MaterialTheme.colorScheme.secondary
    }
    // Short month-and-day pattern in the default locale, shared by both dates in the row.
    val fmt = DateTimeFormatter.ofPattern("MMM d")
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("${lot.amount} LP", style = MaterialTheme.typography.bodyMedium)
            Text(
                (if (lot.minted) "Minted " else "Earned ") + fmt.formatDay(lot.earnedAtMillis),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.secondary,
            )
        }
        Text(
            when {
                // The labels follow the same day count. Zero or less reads as today, 1 is
                // singular, up to 14 counts the days, and later lots show their expiry date
                // instead.
                daysLeft <= 0 -> "expires today"
                daysLeft == 1 -> "1 day left"
                daysLeft <= 14 -> "$daysLeft days left"
                else -> "until " + fmt.formatDay(lot.expiresAtMillis)
            },
            style = MaterialTheme.typography.labelMedium,
            color = tint,
        )
    }
}

/** One ledger line: what happened, when, and the points in or out. */
@Composable
internal fun LedgerRow(entry: UiLedgerEntry) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(entry.label, style = MaterialTheme.typography.bodyMedium)
            // The date is the entry's time shown as month and day in the device's zone, without
            // the year.
            Text(
                DateTimeFormatter.ofPattern("MMM d").formatDay(entry.timeMillis),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.secondary,
            )
        }
        // amount is the size only; positive carries the direction.
        Text(
            (if (entry.positive) "+" else "−") + "${entry.amount} LP",
            style = MaterialTheme.typography.labelLarge,
            color = if (entry.positive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
        )
    }
}

/**
 * Converts an epoch-millisecond time to the device's default time zone before formatting, so the
 * shown day follows the phone's zone rather than UTC.
 */
private fun DateTimeFormatter.formatDay(millis: Long): String =
    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(this)

/**
 * Sheet for picking a recipient from others (id to display name), entering an amount and adding an
 * optional note. onGift runs only from the enabled button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GiftSheet(
    others: Map<String, String>,
    balance: Int,
    onDismiss: () -> Unit,
    onGift: (to: String, amount: Int, note: String?) -> Unit,
) {
    // Selected recipient id. It stays null until a chip is tapped, which keeps the send button
    // disabled.
    var toId by remember { mutableStateOf<String?>(null) }
    var amountText by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // Empty or unparsable text counts as 0, which fails the 1..balance check.
    val amount = amountText.toIntOrNull() ?: 0
    // Requires a recipient and an amount from 1 to balance. With a balance of 0 the range is
    // empty, so the button never enables. With a balance of 50, an amount of 51 is refused.
    val canGift = toId != null && amount in 1..balance

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Send a Life Points gift", style = MaterialTheme.typography.titleLarge)
            Text(
                "Say thanks for something unexpected — the LP moves from your balance to theirs.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.secondary,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // One chip per other member. Tapping a chip stores its id and replaces any earlier
                // choice, so at most one recipient is selected.
                others.forEach { (id, name) ->
                    FilterChip(
                        selected = toId == id,
                        onClick = { toId = id },
                        label = { Text(name) },
                    )
                }
            }
            // Non-digits are dropped and the input is cut to its first four digits, so the amount
            // is at most 9999 and toIntOrNull cannot overflow. Example: typing 12a345 leaves 1234.
            OutlinedTextField(
                value = amountText,
                onValueChange = { amountText = it.filter(Char::isDigit).take(4) },
                label = { Text("LP to send ($balance available)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = note,
                onValueChange = { note = it },
                placeholder = { Text("A note (optional)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The button is enabled only when canGift holds, which includes toId being non-null,
            // so the !! finds a value on click. A note that is blank after trimming is sent as
            // null.
            Button(
                onClick = { onGift(toId!!, amount, note.trim().ifBlank { null }) },
                enabled = canGift,
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            ) { Text("Send $amount LP") }
        }
    }
}

// Wire key, title and subtitle of each push category.
private val NOTIF_CATEGORIES = listOf(
    Triple("action", "Action needed", "Offers for you, claims on your posts, completions to approve"),
    Triple("social", "Celebrations", "Gifts, and cheers when someone reacts to your completed task"),
    Triple("money", "Money", "Payouts to you, points expiring soon, redeemed rewards"),
    Triple("reminders", "Reminders", "Overdue tasks and decaying bounties"),
)

/** Per-category push switches; a category missing from the prefs shows as off. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NotificationSettingsSheet(vm: MainViewModel, onDismiss: () -> Unit) {
    // Maps each category key to on or off. The map is re-read from the flow, so each switch shows
    // whatever the view model holds after a change.
    val prefs by vm.notifPrefs.collectAsState()
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Notifications", style = MaterialTheme.typography.titleLarge)
            Text(
                "Choose what this phone buzzes about. Changes apply right away.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.secondary,
            )
            NOTIF_CATEGORIES.forEach { (id, title, sub) ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(title, style = MaterialTheme.typography.bodyLarge)
                        Text(sub, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
                    }
                    // Each toggle sends the whole map with just this key replaced or added,
                    // leaving the other categories as they were. Example: {action=true} with money
                    // switched on sends {action=true, money=true}.
                    Switch(
                        checked = prefs[id] ?: false,
                        onCheckedChange = { on -> vm.setNotifPrefs(prefs + (id to on)) },
                    )
                }
            }
            // Empty text whose bottom padding leaves room below the last switch.
            Text("", Modifier.padding(bottom = 16.dp))
        }
    }
}

/**
 * Sheet for a family invite by email. The send button enables on a loose check and passes the
 * address as typed, already trimmed, to onInvite.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun InviteSheet(onDismiss: () -> Unit, onInvite: (String) -> Unit) {
    var email by remember { mutableStateOf("") }
    val valid = email.contains("@") && email.contains(".")
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
            Text("Invite to your family", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            // Each edit is trimmed, so leading or trailing spaces never reach the state or
            // onInvite.
            OutlinedTextField(
                value = email,
                onValueChange = { email = it.trim() },
                label = { Text("Your invitee's email") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                "We'll email them a link to join your family. They pick their own name — no code to type.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.secondary,
                modifier = Modifier.padding(top = 4.dp),
            )
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = { onInvite(email) },
                enabled = valid,
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            ) { Text("Send invite") }
        }
    }
}
