/*
 * Adapts an item-based content-type lambda to the index-based form a lazy grid asks for.
 */
package com.solrafen.messenger.ui.screens

class GameGridItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Resolves the content type of the item at that index; out-of-range indexes throw.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
