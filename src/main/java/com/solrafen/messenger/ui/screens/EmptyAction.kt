/*
 * A shared () -> Unit callback whose invoke does nothing.
 */
package com.solrafen.messenger.ui.screens

internal object EmptyAction : () -> Unit {
    override operator fun invoke() {
    }
}
