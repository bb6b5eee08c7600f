/*
 * Plain value holder for one game's key, emoji, name, description and multiplier text.
 */
package com.solrafen.messenger.ui.screens

data class GameInfo(val key: String, val emoji: String, val name: String, val desc: String, val multiplier: String)
