/*
 * Maps any chat list item to a null content type.
 */
package com.solrafen.messenger.ui.screens

private data object ChatListDefaultContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
