/*
 * Maps a picker index to the key computed from the item at it.
 */
package com.lanletro.messenger.ui.calls

internal class PickerItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
