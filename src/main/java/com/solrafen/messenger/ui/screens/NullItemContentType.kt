/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.solrafen.messenger.ui.screens

internal object NullItemContentType : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? {
        return null
    }
}
