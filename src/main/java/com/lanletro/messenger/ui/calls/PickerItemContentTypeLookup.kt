/*
 * Maps a picker index to the content type of the item at that index.
 */
package com.lanletro.messenger.ui.calls

internal class PickerItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
