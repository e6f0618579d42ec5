/*
 * Adapts a per-item key function into an index lookup over a fixed list.
 */
package com.lanletro.messenger.ui

internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside the list's range throws rather than returning null.
     */
    override fun invoke(index: Int) = key(items[index])
}
