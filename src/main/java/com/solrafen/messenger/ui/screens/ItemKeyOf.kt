/*
 * An index lookup for keys: invoke(index) returns key(items[index]).
 */
package com.solrafen.messenger.ui.screens

internal class ItemKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
