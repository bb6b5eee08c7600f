/*
 * Saves the theme mode by enum name in private preferences and reads it back.
 */
package com.solrafen.messenger.ui.theme

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the selected [ThemeMode] across process restarts via SharedPreferences.
 */
class ThemePreference(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun read(): ThemeMode {
        val stored = prefs.getString(KEY_THEME_MODE, ThemeMode.TERMINAL.name)
            ?: ThemeMode.TERMINAL.name
        // Unknown or missing names fall back to TERMINAL rather than throwing, as valueOf would.
        return ThemeMode.entries.firstOrNull { it.name == stored } ?: ThemeMode.TERMINAL
    }

    fun write(mode: ThemeMode) {
        // apply() updates memory at once and saves to disk in the background.
        prefs.edit().putString(KEY_THEME_MODE, mode.name).apply()
    }

    companion object {
        private const val PREFS_NAME = "gb_prefs"
        private const val KEY_THEME_MODE = "theme_mode"
    }
}
