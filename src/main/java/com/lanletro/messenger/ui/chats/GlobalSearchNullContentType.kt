/*
 * Gives every item a content type of null, whatever the item is.
 */
package com.lanletro.messenger.ui.chats

/**
 * Тип содержимого по умолчанию: null для любого элемента.
 */
object GlobalSearchNullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
