/*
 * Turns an item-based content-type function into an index-based one over the same user list; an
 * out-of-range index throws.
 */
package com.lanletro.messenger.ui.newchat

import com.lanletro.messenger.data.model.User

// Maps a row index to the content type of the user at that index.
class NewChatRowContentType(
    private val contentType: (Any?) -> Any?,
    private val items: kotlin.collections.List<User>,
) : Function1<Int, Any?> {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
