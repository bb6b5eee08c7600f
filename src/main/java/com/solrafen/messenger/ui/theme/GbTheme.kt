/*
 * Bundles the color scheme and type scheme chosen for one mode.
 */
package com.solrafen.messenger.ui.theme

data class GbTheme(
    val colors: GbColorScheme,
    val typography: GbTypeScheme,
    val mode: ThemeMode,
)
