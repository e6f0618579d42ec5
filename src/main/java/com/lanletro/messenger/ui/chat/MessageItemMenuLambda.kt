/*
 * Keeps every argument MessageBubble needs and replays them each time it is drawn. Its field list is identical to MessageItemLambda and
 * MessageItemExtraLambda, which draw the same bubble. A change to one of those
 * signatures is therefore not mirrored here automatically.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.lanletro.messenger.data.model.Message

// Re-invokes MessageBubble with the captured arguments.
class MessageItemMenuLambda(
    private val message: Message,
    private val isMine: Boolean,
    private val bubbleGradient: List<Color>,
    private val myUserId: String,
    private val onSave: suspend (Message) -> Unit,
    private val playingVoiceId: String,
    private val voicePosSec: Int,
    private val voiceDurSec: Int,
    private val voicePaused: Boolean,
    private val onReply: () -> Unit,
    private val onMsgAction: () -> Unit,
    private val onReact: () -> Unit,
    private val onPlayVoice: () -> Unit,
    private val onSeekVoice: (Int) -> Unit,
    private val onOpenLocation: (Double, Double) -> Unit,
    private val onOpenPhoto: (Message) -> Unit,
    private val onDownloadMedia: (String, String, String, String?) -> Unit,
    private val peerKey: String?,
    private val isHighlighted: Boolean,
    private val colorIndex: Int,
    private val maxWidth: Int,
    private val flags: Int
) : @Composable () -> Unit {
    // MessageBubble takes none of colorIndex, maxWidth and flags.
    @Composable
    override fun invoke() {
        // Matching is purely positional. onReply, onMsgAction, onReact and onPlayVoice share a type,
        // as do the Int fields, so a misordered argument is not caught by the compiler.
        MessageBubble(
            message,
            isMine,
            bubbleGradient,
            myUserId,
            onSave,
            playingVoiceId,
            voicePosSec,
            voiceDurSec,
            voicePaused,
            onReply,
            onMsgAction,
            onReact,
            onPlayVoice,
            onSeekVoice,
            onOpenLocation,
            onOpenPhoto,
            onDownloadMedia,
            peerKey,
            isHighlighted,
        )
    }
}
