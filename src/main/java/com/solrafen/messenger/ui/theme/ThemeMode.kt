package com.solrafen.messenger.ui.theme

// ── Mode enum ─────────────────────────────────────────────────────────────────

enum class ThemeMode { TERMINAL, TERMINAL_MOBILE, DARK_MINIMAL }
