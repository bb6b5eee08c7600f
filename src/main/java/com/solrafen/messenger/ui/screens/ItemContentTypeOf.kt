/*
 * Turns a per-item content-type function into an index lookup: invoke(index) passes items[index]
 * to contentType.
 */
package com.solrafen.messenger.ui.screens

internal class ItemContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
