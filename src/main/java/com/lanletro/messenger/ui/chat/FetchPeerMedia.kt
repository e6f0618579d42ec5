/*
 * A suspending block that fetches one peer media item through PeerMedia.fetch with the fixed type
 * audio/mp4. It returns fetch's result, null included.
 */
package com.lanletro.messenger.ui.chat

import android.content.Context

import kotlinx.coroutines.CoroutineScope

private class FetchPeerMedia(
    private val ctx: Context,
    private val url: String,
    private val marker: String,
    private val peerKey: String
) : suspend (CoroutineScope) -> PeerMedia.Downloaded? {
    override suspend fun invoke(scope: CoroutineScope): PeerMedia.Downloaded? =
        PeerMedia.fetch(ctx, url, marker, peerKey, "audio/mp4")
}
