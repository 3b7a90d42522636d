package com.gardevio.imonit.ui.theme

import androidx.compose.ui.graphics.Color

// "Honey & Ink" palette — warm cream/parchment base, honey-gold primary, teal secondary.

// Honey Gold — primary
val Honey = Color(0xFFF5A623)
/**
 * HoneyDark is the light-mode primary. Honey itself is both the light primaryContainer and the
 * dark primary, so editing Honey changes both themes.
 */
val HoneyDark = Color(0xFFC77F00)
val HoneyDeep = Color(0xFF402D00)

// Teal — secondary
val Teal = Color(0xFF00897B)
/**
 * TealReadable is both the light secondary and the dark secondaryContainer.
 */
val TealReadable = Color(0xFF00564D)
val TealBright = Color(0xFF4DB6AC)      // dark-mode secondary (on charcoal)
val TealDeep = Color(0xFF00332C)
val TealChipLight = Color(0xFFB2DFDB)   // secondary-container (light)

// Honey containers for dark mode
val HoneyContainerDark = Color(0xFF5B4300)       // dark mode primaryContainer
val HoneyContainerOnDark = Color(0xFFFFDF9E)     // dark mode onPrimaryContainer

// Warm cream/parchment (light mode surfaces)
val Cream = Color(0xFFFFF8EE)                   // light mode background/surface
val CreamCardLowest = Color(0xFFFFFDF7)
val CreamCardLow = Color(0xFFFBF3E5)
val CreamCard = Color(0xFFF7EDDB)
val CreamCardHigh = Color(0xFFF1E7D3)
/**
 * Also the light outlineVariant, so outline variants match the highest card tint.
 */
val CreamCardHighest = Color(0xFFECE1CB)        // light mode surfaceContainerHighest
val SurfaceVariantLight = Color(0xFFF1E7D8)
val InkMuted = Color(0xFF52493C)

// Warm outline
val OutlineWarm = Color(0xFF7E7462)
/**
 * Charcoal is light-mode text (onPrimary, onBackground, onSurface) and the dark background and
 * surface.
 */
val Charcoal = Color(0xFF1F1B16)

// Warm charcoal (dark mode surfaces)
val ParchmentText = Color(0xFFEDE1D4)          // dark mode foreground (on charcoal)
val ParchmentMuted = Color(0xFFCFC5B4)
val OutlineWarmDark = Color(0xFF999080)
val CharcoalCardLowest = Color(0xFF191510)
val CharcoalCardLow = Color(0xFF26211A)
val CharcoalCard = Color(0xFF2B251D)
val CharcoalCardHigh = Color(0xFF362F26)
val CharcoalCardHighest = Color(0xFF413930)    // dark mode surfaceContainerHighest
/**
 * Also the dark outlineVariant.
 */
val SurfaceVariantDark = Color(0xFF4A4234)

// Tertiary
val TertiaryLight = Color(0xFF7A5900)
val TertiaryDark = Color(0xFFE3C28B)
