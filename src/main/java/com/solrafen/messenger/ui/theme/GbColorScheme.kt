package com.solrafen.messenger.ui.theme

import androidx.compose.ui.graphics.Color

/** All UI colors used by the theme. */
data class GbColorScheme(
    val bg0: Color,      // background
    val bg1: Color,      // surface / panel
    val primary: Color,  // accent
    val amber: Color,
    val red: Color,
    val cyan: Color,
    val fg: Color,       // primary text
    val fgDim: Color,    // secondary text
    val fgMute: Color,   // muted text / outline
)
