/*
 * Looks up the user at an index and returns that user's key; an index outside items throws
 * IndexOutOfBoundsException.
 */
package com.lanletro.messenger.ui.newchat

import com.lanletro.messenger.data.model.User

// Maps a row index to the key of the user at that index.
class NewChatContactKey(
    private val key: (Any?) -> Any,
    private val items: kotlin.collections.List<User>,
) : Function1<Int, Any> {
    override fun invoke(idx: Int): Any = key(items[idx])
}
