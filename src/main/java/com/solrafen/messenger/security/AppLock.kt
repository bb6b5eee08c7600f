/*
 * Stores app-lock settings in the private "applock" SharedPreferences: the PIN is kept only as a
 * hex SHA-256 digest, and two boolean switches read false until set. The lock counts as enabled
 * exactly when the hash key exists. Calling setPin with a blank string removes the hash, and
 * verify then returns false for every input.
 */
package com.solrafen.messenger.security

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 앱 잠금 + 화면 차단 설정
 *
 * - PIN: SHA-256 해시만 저장. 비우면 잠금 해제.
 * - 스크린샷 차단 여부 저장.
 * - 릴레이 전화: 사용자가 켜야 하는 스위치. 기본값은 '꺼짐'.
 */
@Singleton
class AppLock @Inject constructor(
    private val context: Context,
) {
    private val prefs = context.getSharedPreferences("applock", Context.MODE_PRIVATE)

    fun isEnabled(): Boolean = prefs.contains(KEY_HASH)

    var screenshotBlocked: Boolean
        get() = prefs.getBoolean(KEY_SCREENSHOT_BLOCK, false)
        set(value) = prefs.edit { putBoolean(KEY_SCREENSHOT_BLOCK, value) }

    var relayCallsEnabled: Boolean
        get() = prefs.getBoolean(KEY_RELAY_CALLS, false)
        set(value) = prefs.edit { putBoolean(KEY_RELAY_CALLS, value) }

    fun setPin(pin: String) {
        if (pin.isBlank()) prefs.edit { remove(KEY_HASH) }
        else prefs.edit { putString(KEY_HASH, hash(pin)) }
    }

    fun verify(pin: String): Boolean =
        isEnabled() && prefs.getString(KEY_HASH, null) == hash(pin)

    /**
     * Each digest byte is formatted as two lowercase hex digits, giving 64 characters, so the byte
     * -1 becomes "ff".
     */
    private fun hash(pin: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(pin.toByteArray())
            .joinToString("") { "%02x".format(it) }

    companion object {
        private const val KEY_HASH = "pin_hash"
        private const val KEY_SCREENSHOT_BLOCK = "screenshot_block"
        private const val KEY_RELAY_CALLS = "relay_calls"
    }
}
