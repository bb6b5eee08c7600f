package com.solrafen.messenger.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

/**
 * The terminal modes use monoTypeScheme and Dark Minimal uses systemTypeScheme.
 */
data class GbTypeScheme(
    val fontFamily: FontFamily,
    val heading: TextStyle,
    val body: TextStyle,
    val label: TextStyle,
    val caption: TextStyle,
)
