/*
 * Clears every entry from the on-device message search index when the account is deleted.
 */
package com.lanletro.messenger.ui

import com.lanletro.messenger.AppContainer

/** Delete-account: clear the account's on-device message search index. */
internal suspend fun deleteAccountClearIndex() {
    AppContainer.searchIndex.clearAll()
}
