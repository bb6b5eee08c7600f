package com.solrafen.messenger.ui.screens

// Key selector for lazy list items that assigns no key
object DefaultItemKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy list key items by their position.
     */
    override fun invoke(item: Any?) = null
}
