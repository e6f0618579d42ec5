/*
 * Checks for app updates in an endless loop that ends only when the caller's coroutine is
 * cancelled.
 */
package com.lanletro.messenger.ui

import kotlinx.coroutines.delay

internal suspend fun onCreateUpdateChecks(activity: MainActivity) {
    // Update check: first right away, then every 3 minutes.
    while (true) {
        activity.updateManager.checkForUpdates(false)
        delay(3 * 60 * 1000L)
    }
}
