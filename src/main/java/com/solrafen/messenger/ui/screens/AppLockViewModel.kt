/*
 * Exposes the app lock's PIN check, PIN change and enabled query to screens, passing each call
 * straight to the injected AppLock.
 */
package com.solrafen.messenger.ui.screens

import androidx.lifecycle.ViewModel
import com.solrafen.messenger.security.AppLock
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class AppLockViewModel @Inject constructor(
    val lock: AppLock
) : ViewModel() {
    fun verify(pin: String): Boolean = lock.verify(pin)
    fun setPin(pin: String) {
        lock.setPin(pin)
    }
    fun isEnabled(): Boolean = lock.isEnabled()
}
