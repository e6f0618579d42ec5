package com.lanletro.messenger.ui

import com.lanletro.messenger.AppContainer

/** Logout: clear the account's on-device message search index. */
internal suspend fun clearSearchIndexOnLogout() = AppContainer.searchIndex.clearAll()
