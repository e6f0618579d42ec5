/*
 * Hands one message to the shared search index so local search can find it.
 */
package com.lanletro.messenger.ui

import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.data.model.Message

/** Фоновая индексация одного сообщения для локального поиска. */
suspend fun indexMessage(m: Message) {
    AppContainer.searchIndex.index(m)
}
