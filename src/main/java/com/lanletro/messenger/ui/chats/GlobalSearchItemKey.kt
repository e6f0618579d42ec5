/*
 * Turns a list position into a key by applying the key function to the user at that index.
 */
package com.lanletro.messenger.ui.chats

import com.lanletro.messenger.data.model.User

class GlobalSearchItemKey(
    private val key: (User) -> Any,
    private val items: List<User>
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
