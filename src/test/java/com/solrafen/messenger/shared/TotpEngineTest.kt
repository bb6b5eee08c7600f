/*
 * Checks TotpEngine's six-digit codes: one made at a fixed time verifies even with surrounding
 * spaces, and also one window before or after, but not two windows away or under another secret,
 * and the code two windows later differs.
 */
package com.solrafen.messenger.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TotpEngineTest {
    private val secret = "master-secret".toByteArray()
    /**
     * WINDOW_SEC in milliseconds, since the engine is given times in ms.
     */
    private val window = TotpEngine.WINDOW_SEC * 1000

    @Test
    fun codeVerifiesInItsOwnAndNeighbouringWindowsOnly() {
        val now = 1_700_000_000_000L
        val code = TotpEngine.current(secret, now)
        assertEquals(6, code.length)
        assertTrue(TotpEngine.verify(secret, " $code ", now))
        assertTrue(TotpEngine.verify(secret, code, now + window))
        assertTrue(TotpEngine.verify(secret, code, now - window))
        assertFalse(TotpEngine.verify(secret, code, now + 2 * window))
        assertFalse(TotpEngine.verify("other".toByteArray(), code, now))
        assertNotEquals(code, TotpEngine.current(secret, now + 2 * window))
    }
}
