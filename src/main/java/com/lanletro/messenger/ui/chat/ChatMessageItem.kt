/*
 * Renders one row of the chat's lazy message list: the class is itself the item lambda, so the
 * list calls it with an index and it builds a MessageBubble for items[index]. Playback, highlight,
 * reply, action, toast and photo-viewer states belong to the caller and arrive as MutableState
 * fields. They are read here to drive the bubble and written back by the action objects created
 * per message. Each callback is wrapped in remember, keyed on the values it captures, so
 * recomposition reuses the same instance until one of those inputs changes.
 */
package com.lanletro.messenger.ui.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanletro.messenger.data.model.Message
import com.lanletro.messenger.service.VoicePlayer
import com.lanletro.messenger.ui.MessengerViewModel
import com.lanletro.messenger.ui.theme.MsgColors

// Тело items { ... } для списка сообщений чата. Стейты/колбэки прокинуты
// полями (val).
class ChatMessageItem(
    private val items: List<Message>,
    private val myUserId: String,
    private val bubbleKey: String?,
    private val colors: MsgColors,
    private val chat: com.lanletro.messenger.data.model.Chat,
    private val onReact: (String, String) -> Unit,
    private val voicePlayer: VoicePlayer,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val context: Context,
    private val peerKey: String?,
    private val playingIdState: MutableState<String?>,
    private val playPosState: MutableState<Int>,
    private val playDurState: MutableState<Int>,
    private val playPausedState: MutableState<Boolean>,
    private val highlightIdState: MutableState<String?>,
    private val replyToState: MutableState<com.lanletro.messenger.data.model.Message?>,
    private val actionForState: MutableState<com.lanletro.messenger.data.model.Message?>,
    private val errToastState: MutableState<String?>,
    private val viewerMsgState: MutableState<com.lanletro.messenger.data.model.Message?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, so the list has to be sized to items.size or this
        // throws.
        val msg = items[index]
        val isMe = msg.senderId == myUserId
        val bubbleGrad =
            bubbleGradient(
                bubbleKey,
                listOf(colors.bubbleOut, colors.bubbleOutEnd),
            )
        // These delegated reads subscribe every visible row to playback changes, so a position
        // tick recomposes all rows, not just the playing one.
        val playingId by playingIdState
        val playPos by playPosState
        val playDur by playDurState
        val playPaused by playPausedState
        // Only the message whose id equals the shared highlight id gets the extra highlight; null
        // matches nothing unless a message id is null.
        val isHighlighted = highlightIdState.value == msg.id
        // This is keyed on chat alone, because the message is supplied when the lambda is called
        // rather than captured.
        val vm: MessengerViewModel = viewModel()
        val onSaveMsg =
            remember<suspend (Message) -> Unit>(chat) {
                { m -> vm.saveMessage(m, chat) }
            }
        // Колбэки пузыря кэшируются через remember с ключами по захваченным значениям.
        val onReplyMsg =
            remember(msg) {
                SetReplyTo(msg, replyToState)
            }
        val onMsgAction =
            remember(msg) {
                SetActionFor(msg, actionForState)
            }
        val onReactMsg =
            remember(onReact, msg) {
                ReactWithThumbsUp(onReact, msg)
            }
        val onPlayVoice =
            remember(msg, voicePlayer, coroutineScope, context, peerKey) {
                PlayVoiceAction(msg, coroutineScope, voicePlayer, playingIdState, playPosState, playDurState, playPausedState, context, peerKey, errToastState)
            }
        val onSeekVoice =
            remember(voicePlayer) {
                // Seeking does not depend on the message, so only a new voicePlayer rebuilds this
                // action.
                SeekVoiceAction(voicePlayer, playPosState)
            }
        val onOpenLocation =
            remember(context) {
                OpenLocationAction(context)
            }
        // This is a delegated var, so the onOpenPhoto lambda below writes the tapped message
        // straight into viewerMsgState.
        var viewerMsg by viewerMsgState
        val onDownloadMedia =
            remember(context, peerKey) {
                OpenFileAction(context, peerKey, errToastState)
            }
        MessageBubble(
            message = msg,
            isMine = isMe,
            bubbleGradient = bubbleGrad,
            myUserId = myUserId,
            onSave = onSaveMsg,
            playingVoiceId = playingId,
            voicePosSec = playPos,
            voiceDurSec = playDur,
            voicePaused = playPaused,
            onReply = onReplyMsg,
            onMsgAction = onMsgAction,
            onReact = onReactMsg,
            onPlayVoice = onPlayVoice,
            onSeekVoice = onSeekVoice,
            onOpenLocation = onOpenLocation,
            onOpenPhoto = { viewerMsg = it },
            onDownloadMedia = onDownloadMedia,
            peerKey = peerKey,
            isHighlighted = isHighlighted,
        )
    }
}
