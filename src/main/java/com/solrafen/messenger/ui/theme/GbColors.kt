package com.solrafen.messenger.ui.theme

import androidx.compose.ui.graphics.Color

// Terminal Mono palette.
val TerminalColors = GbColorScheme(
    bg0     = Color(0xFF050706),
    bg1     = Color(0xFF0A0F0D),
    primary = Color(0xFF00FF9F),
    amber   = Color(0xFFFFB000),
    red     = Color(0xFFFF3B3B),
    cyan    = Color(0xFF4DD0E1),
    fg      = Color(0xFFC9F7E0),
    fgDim   = Color(0xFF5A8470),
    fgMute  = Color(0xFF2F4A3D),
)

// Mobile variant — same terminal palette.
val TerminalMobileColors = TerminalColors

// Dark Minimal palette.
val DarkMinimalColors = GbColorScheme(
    bg0     = Color(0xFF0D1210),
    bg1     = Color(0xFF111111),
    primary = Color(0xFF4DFF8A),
    amber   = Color(0xFFFFB000),
    red     = Color(0xFFFF3B3B),
    cyan    = Color(0xFF4DD0E1),
    fg      = Color(0xFFD0F0D8),
    fgDim   = Color(0xFF3A5A40),
    fgMute  = Color(0xFF2A3A2F),
)
