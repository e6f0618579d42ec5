/*
 * Content-type function that returns null for every item, whatever its value.
 */
package com.lanletro.messenger.ui.chat

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
