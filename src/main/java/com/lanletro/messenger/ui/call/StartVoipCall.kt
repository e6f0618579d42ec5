/*
 * Places an outgoing call from the main screen: CallManager rings the peer and the call screen
 * opens. A call back to someone the caller passes no name or avatar for (a call-log row of a peer
 * who is not among the contacts) takes them from that peer's latest call-log entry. While another
 * call is going on, no new call starts and the call screen shows the current one.
 */
package com.lanletro.messenger.ui.call

import android.content.Context
import android.content.Intent
import com.lanletro.messenger.call.CallManager
import com.lanletro.messenger.ui.MainActivity
import com.lanletro.messenger.util.Prefs

fun MainActivity.startVoipCall(ctx: Context, peerId: String, name: String, avatarUrl: String?, isVideo: Boolean) {
    val logged = if (name.isBlank() || avatarUrl == null) Prefs(ctx).callLog().firstOrNull { it.peerId == peerId } else null
    CallManager.startOutgoing(ctx, peerId, name.ifBlank { logged?.peerName ?: "" }, avatarUrl ?: logged?.peerAvatarUrl, isVideo)
    ctx.startActivity(Intent(ctx, CallActivity::class.java))
}
