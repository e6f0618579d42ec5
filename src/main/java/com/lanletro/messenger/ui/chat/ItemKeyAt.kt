/*
 * Lets a per-item key function serve an index-based API. An out-of-range index throws from the
 * list lookup.
 */
package com.lanletro.messenger.ui.chat

/** Maps an index in [items] to the key of the item at that index. */
internal class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    override fun invoke(i: Int) = key.invoke(items[i])
}
