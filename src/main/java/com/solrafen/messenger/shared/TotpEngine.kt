package com.solrafen.messenger.shared

import java.nio.ByteBuffer
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * TOTP-like HMAC-SHA1 6자리 코드 생성 + 검증.
 *
 * 시간 윈도 = 5분.
 * 같은 secret + 같은 시간 슬라이스 → 같은 코드. 캐시 없는 stateless 검증.
 */
object TotpEngine {

    const val WINDOW_SEC: Long = 300

    /** 현재 시간 슬라이스의 6자리 코드 생성. */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun current(secret: ByteArray, nowMs: Long = System.currentTimeMillis()): String {
        val windowIdx = nowMs / 1000 / WINDOW_SEC
        return compute(secret, windowIdx)
    }

    /**
     * 제출된 코드 검증. 현재 윈도 + 한 윈도 전/후 (어긋남 허용).
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun verify(secret: ByteArray, code: String, nowMs: Long = System.currentTimeMillis()): Boolean {
        val nowIdx = nowMs / 1000 / WINDOW_SEC
        // Also accepting the previous and next windows means a code stays valid until 300 s after
        // its own window ends.
        for (delta in listOf(0L, -1L, 1L)) {
            if (compute(secret, nowIdx + delta) == code.trim()) return true
        }
        return false
    }

    /**
     * 잔여 시간 안내용 (UI 표시).
     * @return 현재 윈도가 끝나는 카운트다운 (초).
     */
    fun secondsLeftInWindow(nowMs: Long = System.currentTimeMillis()): Long {
        val nowSec = nowMs / 1000
        // Returns 1 to 300, never 0. For example, nowSec 1000 gives 1000 % 300 = 100, so 200
        // seconds are left.
        return WINDOW_SEC - (nowSec % WINDOW_SEC)
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    private fun compute(secret: ByteArray, windowIdx: Long): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(secret, "HmacSHA1"))
        val counter = ByteBuffer.allocate(8).putLong(windowIdx).array()
        val hash = mac.doFinal(counter)
        // The low 4 bits of the last byte give an offset of 0 to 15, so offset+3 is at most 18 and
        // stays inside the 20-byte HMAC-SHA1 output.
        val offset = hash[hash.size - 1].toInt() and 0x0F
        // Masking the top byte with 0x7F keeps this 31-bit value non-negative, so the modulo never
        // yields a negative code.
        val binCode = ((hash[offset].toInt() and 0x7F) shl 24) or
                ((hash[offset + 1].toInt() and 0xFF) shl 16) or
                ((hash[offset + 2].toInt() and 0xFF) shl 8) or
                (hash[offset + 3].toInt() and 0xFF)
        val mod = binCode % 1_000_000
        // For example, 42 becomes "000042".
        return mod.toString().padStart(6, '0')
    }
}
