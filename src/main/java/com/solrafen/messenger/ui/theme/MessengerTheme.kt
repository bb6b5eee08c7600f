/*
 * Maps a ThemeMode to a GbTheme (palette, type scheme and mode), publishes it through
 * LocalGbTheme, and copies a few of its colors into a Material 3 dark scheme so Material
 * components match. Inside MessengerTheme, callers read custom colors from LocalGbTheme and
 * Material colors from MaterialTheme, and both come from the same palette.
 */
package com.solrafen.messenger.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// Defaults to the Terminal theme when no MessengerTheme is provided.
val LocalGbTheme = staticCompositionLocalOf {
    GbTheme(TerminalColors, monoTypeScheme, ThemeMode.TERMINAL)
}

// Callback for changing the theme mode; does nothing by default.
val LocalOnThemeChange = staticCompositionLocalOf<(ThemeMode) -> Unit> { {} }

/**
 * A composable outside any MessengerTheme sees the LocalGbTheme default, which is the same as this
 * function's default mode.
 */
@Composable
fun MessengerTheme(
    mode: ThemeMode = ThemeMode.TERMINAL,
    content: @Composable () -> Unit,
) {
    // This when is exhaustive, so a new ThemeMode entry will not compile until it is mapped here.
    val theme = when (mode) {
        // Both terminal modes share the monospaced type scheme. Only DARK_MINIMAL uses the system
        // one.
        ThemeMode.TERMINAL        -> GbTheme(TerminalColors,       monoTypeScheme,   mode)
        ThemeMode.TERMINAL_MOBILE -> GbTheme(TerminalMobileColors, monoTypeScheme,   mode)
        ThemeMode.DARK_MINIMAL    -> GbTheme(DarkMinimalColors,    systemTypeScheme, mode)
    }
    // Only these Material slots follow the palette; the rest keep the darkColorScheme defaults,
    // and onPrimary is black in every mode.
    val m3 = darkColorScheme(
        primary              = theme.colors.primary,
        onPrimary            = Color.Black,
        background           = theme.colors.bg0,
        surface              = theme.colors.bg1,
        onSurface            = theme.colors.fg,
        surfaceVariant       = theme.colors.bg1,
        onSurfaceVariant     = theme.colors.fgDim,
        outline              = theme.colors.fgMute,
    )
    // This is a static local, so a mode change recomposes the whole subtree below rather than only
    // its readers.
    CompositionLocalProvider(LocalGbTheme provides theme) {
        // MaterialTheme sits inside the provider, so content sees both the Gb theme and the
        // Material scheme.
        MaterialTheme(colorScheme = m3, content = content)
    }
}
