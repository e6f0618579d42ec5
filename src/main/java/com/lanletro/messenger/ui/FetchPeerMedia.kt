package com.lanletro.messenger.ui

import com.lanletro.messenger.ui.chat.PeerMedia

/** Fetches a peer's media attachment through [PeerMedia.fetch]. */
internal fun fetchPeerMedia(
    ctx: android.app.Application,
    url: String,
    marker: String,
    peerPublicKey: String?,
    mime: String
): PeerMedia.Downloaded? = PeerMedia.fetch(ctx, url, marker, peerPublicKey, mime)
