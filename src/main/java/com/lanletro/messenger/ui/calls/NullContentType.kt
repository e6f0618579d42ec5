/*
 * Returns null for any item, whatever its value.
 */
package com.lanletro.messenger.ui.calls

/** Default content type for lazy list items: none. */
internal object NullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
