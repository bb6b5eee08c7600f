package com.solrafen.messenger.ui.screens

/**
 * Maps an index to the key of the item at that index.
 */
internal class ItemKeyOf(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(it: Int): Any? {
        // Throws if the index is outside items.
        return key.invoke(items.get(it))
    }
}
