/*
 * Content-type lambda that gives every grid item the same null type.
 */
package com.solrafen.messenger.ui.screens

object GameGridDefaultContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument and always returns null, whatever the item.
     */
    override operator fun invoke(it: Any?): Nothing? = null
}
