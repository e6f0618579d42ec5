/*
 * Turns a list position into a content type by applying the given function to the user there,
 * which may give null.
 */
package com.lanletro.messenger.ui.chats

import com.lanletro.messenger.data.model.User

class GlobalSearchItemContentType(
    private val contentType: (User) -> Any?,
    private val items: List<User>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
