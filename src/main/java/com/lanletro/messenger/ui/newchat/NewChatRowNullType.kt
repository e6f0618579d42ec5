/*
 * Content-type function that returns null for any item, so all rows share one type.
 */
package com.lanletro.messenger.ui.newchat

// Default content type: every row has none.
object NewChatRowNullType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
