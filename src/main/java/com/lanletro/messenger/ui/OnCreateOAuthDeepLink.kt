/*
 * Lets onCreate process a sign-in deep link carried by the launching intent.
 */
package com.lanletro.messenger.ui

internal fun onCreateOAuthDeepLink(activity: MainActivity) {
    // Handle the OAuth deep link the activity was started with
    activity.handleOAuthDeepLink(activity.intent)
}
