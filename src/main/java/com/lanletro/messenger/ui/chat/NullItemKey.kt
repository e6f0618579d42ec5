/*
 * Item-key function that returns null for every item, whatever its value.
 */
package com.lanletro.messenger.ui.chat

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
