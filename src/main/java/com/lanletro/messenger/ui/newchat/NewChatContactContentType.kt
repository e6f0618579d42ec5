/*
 * Looks up the user at an index and returns that user's content type; an index outside the list
 * throws.
 */
package com.lanletro.messenger.ui.newchat

import com.lanletro.messenger.data.model.User

// Maps a row index to the content type of the user at that index.
class NewChatContactContentType(
    private val contentType: (Any?) -> Any?,
    private val items: kotlin.collections.List<User>,
) : Function1<Int, Any?> {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
