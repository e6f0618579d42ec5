/*
 * Captures the full input set for MessageBubble and forwards it each time it is drawn. The class itself holds no mutable state and does no work
 * beyond that single call. Rendering with a different message, selection or width therefore means
 * building a new instance, because every field is read-only.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.lanletro.messenger.data.model.Message

// Re-invokes MessageBubble with the captured arguments.
class MessageItemExtraLambda(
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
        // The order here must track MessageBubble's parameters exactly. Swapping same-typed
        // neighbours, such as voicePaused and isHighlighted, compiles but feeds the wrong values.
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
