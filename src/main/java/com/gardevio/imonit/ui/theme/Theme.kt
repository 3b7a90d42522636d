/*
 * Maps the palette colors onto Material 3 color roles twice, once for light mode and once for dark
 * mode. ImOnItTheme chooses one of these two schemes and hands it to MaterialTheme together with
 * appTypography, so composables inside it read their colors from MaterialTheme.colorScheme.
 */
package com.gardevio.imonit.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Light mode uses Cream for both background and surface, and CreamCardHighest as both
 * outlineVariant and surfaceContainerHighest. Roles left unset here keep the lightColorScheme
 * defaults.
 */
private val LightColors = lightColorScheme(
    primary = HoneyDark,
    onPrimary = Charcoal,
    primaryContainer = Honey,
    onPrimaryContainer = HoneyDeep,
    secondary = TealReadable,
    onSecondary = Cream,
    secondaryContainer = TealChipLight,
    onSecondaryContainer = TealDeep,
    tertiary = TertiaryLight,
    onTertiary = Cream,
    background = Cream,
    onBackground = Charcoal,
    surface = Cream,
    onSurface = Charcoal,
    surfaceVariant = SurfaceVariantLight,
    onSurfaceVariant = InkMuted,
    outline = OutlineWarm,
    outlineVariant = CreamCardHighest,
    surfaceContainerHighest = CreamCardHighest,
    surfaceContainerHigh = CreamCardHigh,
    surfaceContainer = CreamCard,
    surfaceContainerLow = CreamCardLow,
    surfaceContainerLowest = CreamCardLowest,
)

// Dark palette — charcoal surfaces with honey-gold accents
private val DarkColors = darkColorScheme(
    primary = Honey,
    onPrimary = HoneyDeep,
    primaryContainer = HoneyContainerDark,
    onPrimaryContainer = HoneyContainerOnDark,
    secondary = TealBright,
    onSecondary = TealDeep,
    secondaryContainer = TealReadable,
    onSecondaryContainer = TealChipLight,
    tertiary = TertiaryDark,
    onTertiary = Charcoal,
    background = Charcoal,
    onBackground = ParchmentText,
    surface = Charcoal,
    onSurface = ParchmentText,
    surfaceVariant = SurfaceVariantDark,
    onSurfaceVariant = ParchmentMuted,
    outline = OutlineWarmDark,
    outlineVariant = SurfaceVariantDark,
    surfaceContainerHighest = CharcoalCardHighest,
    surfaceContainerHigh = CharcoalCardHigh,
    surfaceContainer = CharcoalCard,
    surfaceContainerLow = CharcoalCardLow,
    surfaceContainerLowest = CharcoalCardLowest,
)

/**
 * darkTheme defaults to the system setting read during composition, and an explicit argument
 * overrides it, for example in previews.
 */
@Composable
fun ImOnItTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Only the color scheme changes with the mode, and typography is the same for both. Shapes are
    // not passed, so MaterialTheme keeps its default shapes.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = appTypography,
        content = content,
    )
}
