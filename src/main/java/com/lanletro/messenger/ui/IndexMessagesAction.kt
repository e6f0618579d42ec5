package com.lanletro.messenger.ui

import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.data.model.Message

/** Indexes a batch of messages in the local search index. */
internal suspend fun indexMessages(list: List<Message>) = AppContainer.searchIndex.indexAll(list)
