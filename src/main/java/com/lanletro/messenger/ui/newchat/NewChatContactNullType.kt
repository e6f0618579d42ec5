/*
 * Returns null for every item, which gives all rows the same content type.
 */
package com.lanletro.messenger.ui.newchat

// Default content type: every row has none.
object NewChatContactNullType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
