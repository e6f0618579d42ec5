/*
 * Suspends until the search index shared through AppContainer finishes dropping that chat id.
 */
package com.lanletro.messenger.ui

import com.lanletro.messenger.AppContainer

// Clears the full-text index entries of a chat (used when emptying chat
// history).
suspend fun clearChatFromIndex(chatId: String) {
    AppContainer.searchIndex.clearChat(chatId)
}
