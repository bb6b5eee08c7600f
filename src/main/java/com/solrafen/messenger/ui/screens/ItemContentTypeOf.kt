package com.solrafen.messenger.ui.screens

/**
 * Maps an index to the content type of the item at that index.
 */
internal class ItemContentTypeOf(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(it: Int): Any? {
        // Throws if the index is outside items.
        return contentType.invoke(items.get(it))
    }
}
