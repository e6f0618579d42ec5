/*
 * Index-to-content-type adapter over items, working the same way as ItemKeyAt for contentType.
 */
package com.lanletro.messenger.ui.chat

internal class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<*>) :
    (Int) -> Any? {
    override fun invoke(i: Int) = contentType.invoke(items[i])
}
