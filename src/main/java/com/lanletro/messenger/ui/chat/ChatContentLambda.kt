/*
 * Holds everything a chat message list needs and, when handed a LazyListScope, passes all of it to
 * chatContent, which fills that scope with the list's content. The MutableState fields are object
 * references, not copies. The code that created this object and chatContent therefore share the
 * same state holders and see each other's writes to them.
 */
package com.lanletro.messenger.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanletro.messenger.data.model.Chat
import com.lanletro.messenger.data.model.Message
import com.lanletro.messenger.service.VoicePlayer
import com.lanletro.messenger.ui.theme.MsgColors
import kotlinx.coroutines.CoroutineScope

// Builds the chat list content in the given lazy list scope from the captured state.
class ChatContentLambda(
    private val isE2ee: Boolean,
    private val chat: Chat,
    private val loadingOlder: Boolean,
    private val messages: List<Message>,
    private val colors: MsgColors,
    private val myUserId: String,
    private val bubbleKey: String?,
    private val onReact: (String, String) -> Unit,
    private val player: VoicePlayer,
    private val scope: CoroutineScope,
    private val context: Context,
    private val peerKey: String?,
    private val actionFor: MutableState<Message?>,
    private val playPaused: MutableState<Boolean>,
    private val playPos: MutableState<Int>,
    private val viewerMsg: MutableState<Message?>,
    private val replyTo: MutableState<Message?>,
    private val errToast: MutableState<String?>,
    private val playingId: MutableState<String?>,
    private val playDur: MutableState<Int>,
    private val highlightId: MutableState<String?>
) : (androidx.compose.foundation.lazy.LazyListScope) -> Unit {
    override fun invoke(list: androidx.compose.foundation.lazy.LazyListScope) {
        // The LazyListScope received here goes last, after all captured values.
        chatContent(
            isE2ee,
            chat,
            loadingOlder,
            messages,
            colors,
            myUserId,
            bubbleKey,
            onReact,
            player,
            scope,
            context,
            peerKey,
            actionFor,
            playPaused,
            playPos,
            viewerMsg,
            replyTo,
            errToast,
            playingId,
            playDur,
            highlightId,
            list
        )
    }
}
