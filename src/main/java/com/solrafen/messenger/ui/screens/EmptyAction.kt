package com.solrafen.messenger.ui.screens

/**
 * No-op callback for slots that need a Function0 but should do nothing.
 */
internal object EmptyAction : Function0<Unit> {
    override operator fun invoke() {
    }
}
