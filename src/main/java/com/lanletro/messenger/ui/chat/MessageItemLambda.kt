/*
 * Bundles the whole argument list of MessageBubble into one composable object, so the message
 * item can be drawn again later with exactly the same inputs. Each argument sits in a read-only field set at construction. Invoking the object only
 * forwards those fields, so drawing with different inputs needs a new instance.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.lanletro.messenger.data.model.Message

// Re-invokes MessageBubble with the captured arguments.
class MessageItemLambda(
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
        // Arguments go by position and must follow MessageBubble's parameter order. Neighbouring
        // fields of the same type would still compile if swapped: the four () -> Unit callbacks,
        // voicePosSec and voiceDurSec, or colorIndex, maxWidth and flags.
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
