/*
 * Gives every picker item a null content type, ignoring its value.
 */
package com.lanletro.messenger.ui.calls

internal object PickerNullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
