/*
 * Launches a separate activity to show a sign-in page, passing the address as an intent extra.
 */
package com.lanletro.messenger.ui

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/**
 * Opens the OAuth page in [OAuthWebActivity]; its result comes back through [launcher].
 */
@Composable
internal fun oAuthWebLaunch(launcher: ManagedActivityResultLauncher<Intent, ActivityResult>, ctx: Context, url: String) {
    // Keyed on the url, so the activity starts once per address, not on every recomposition.
    LaunchedEffect(url) {
        val intent = Intent(ctx, OAuthWebActivity::class.java).putExtra(OAuthWebActivity.EXTRA_URL, url)
        launcher.launch(intent)
    }
}
