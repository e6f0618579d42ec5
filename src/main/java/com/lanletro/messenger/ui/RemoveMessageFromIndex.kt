package com.lanletro.messenger.ui

import com.lanletro.messenger.AppContainer

/** Removes a deleted message from the local search index. */
internal suspend fun removeMessageFromIndex(messageId: String) =
    AppContainer.searchIndex.remove(messageId)
