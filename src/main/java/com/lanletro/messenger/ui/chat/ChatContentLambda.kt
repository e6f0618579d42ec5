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
// The field names are guesses; what each field holds is named by the parameter it feeds (chatContent).
class ChatContentLambda(
    private val isGroup: Boolean,
    private val chat: Chat,
    private val showDates: Boolean,
    private val messages: List<Message>,
    private val colors: MsgColors,
    private val currentUserId: String,
    private val query: String?,
    private val onAction: (String, String) -> Unit,
    private val player: VoicePlayer,
    private val scope: CoroutineScope,
    private val context: Context,
    private val audioPath: String?,
    private val selectedMessage: MutableState<Message?>,
    private val showMenu: MutableState<Boolean>,
    private val scrollTarget: MutableState<Int>,
    private val editTarget: MutableState<Message?>,
    private val replyTarget: MutableState<Message?>,
    private val draftText: MutableState<String?>,
    private val recordingState: MutableState<String?>,
    private val lastIndex: MutableState<Int>,
    private val highlighted: MutableState<String?>
) : (androidx.compose.foundation.lazy.LazyListScope) -> Unit {
    /**
     * The parameter named scope shadows the CoroutineScope field of the same name, so inside this
     * method the bare name refers to the LazyListScope.
     */
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyListScope) {
        // this.scope supplies the captured CoroutineScope in tenth position, while the
        // LazyListScope received here goes last, after all captured values.
        chatContent(
            isGroup,
            chat,
            showDates,
            messages,
            colors,
            currentUserId,
            query,
            onAction,
            player,
            this.scope,
            context,
            audioPath,
            selectedMessage,
            showMenu,
            scrollTarget,
            editTarget,
            replyTarget,
            draftText,
            recordingState,
            lastIndex,
            highlighted,
            scope
        )
    }
}
