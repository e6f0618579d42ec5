/*
 * Captures forty-five values and replays the thirty-nine ChatScreen takes on every call. All fields are read-only, so a screen with
 * different content, flags or callbacks needs a fresh instance. The object keeps no other state
 * and does nothing beyond forwarding.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.runtime.Composable
import com.lanletro.messenger.data.model.Chat
import com.lanletro.messenger.data.model.Message
import com.lanletro.messenger.data.remote.PinnedItem
import java.io.File

// Re-invokes ChatScreen with the captured arguments.
class ChatScreenContentLambda(
    private val chat: Chat,
    private val myId: String,
    private val messages: List<Message>,
    private val isTyping: Boolean,
    private val onSend: (String, String?) -> Unit,
    private val onSendImage: (File) -> Unit,
    private val onSendVoice: (File) -> Unit,
    private val onSendVoiceFromText: (String) -> Unit,
    private val onSendFile: (File, String, String, Long) -> Unit,
    private val onReact: (String, String) -> Unit,
    private val onDelete: (String, Boolean) -> Unit,
    private val onEdit: (String, String) -> Unit,
    private val onForward: (Message) -> Unit,
    private val onPin: (Message) -> Unit,
    private val pins: List<PinnedItem>,
    private val onUnpin: (String) -> Unit,
    private val onUnpinAll: () -> Unit,
    private val isE2ee: Boolean,
    private val safetyNumber: String?,
    private val onTyping: (Boolean) -> Unit,
    private val onPickFile: () -> Unit,
    private val isRecording: Boolean,
    private val getRecordingMs: () -> Long,
    private val onRecordStart: () -> Unit,
    private val onRecordEnd: (Boolean) -> Unit,
    private val onRecordCancel: () -> Unit,
    private val onHeaderClick: () -> Unit,
    private val muted: Boolean,
    private val onMuteChat: () -> Unit,
    private val onOpenChatTheme: () -> Unit,
    private val onClearHistory: () -> Unit,
    private val loadingOlder: Boolean,
    private val hasMore: Boolean,
    private val onLoadOlder: () -> Unit,
    private val onVoiceCall: (String, String, String?) -> Unit,
    private val onVideoCall: (String, String, String?) -> Unit,
    private val pendingMessage: String?,
    private val consumePendingMessage: () -> Unit,
    private val onBack: () -> Unit,
    private val listIndex: Int,
    private val paddingStart: Int,
    private val paddingEnd: Int,
    private val spacing: Int,
    private val pageSize: Int,
    private val maxLines: Int
) : @Composable () -> Unit {
    // ChatScreen takes none of the six Int values after onBack.
    @Composable
    override fun invoke() {
        // With this many positional arguments, order is the main hazard. onSendImage, onSendVoice,
        // onSendVoiceFromText and onForward share the star-projected Function1 type; onReact,
        // onDelete and onEdit share Function2; onVoiceCall and onVideoCall share a signature. Many
        // callbacks are () -> Unit, and the six Int values from listIndex to maxLines are
        // interchangeable to the compiler. Any reordering of ChatScreen's parameters must be copied
        // here by hand.
        ChatScreen(
            chat,
            myId,
            messages,
            isTyping,
            onSend,
            onSendImage,
            onSendVoice,
            onSendVoiceFromText,
            onSendFile,
            onReact,
            onDelete,
            onEdit,
            onForward,
            onPin,
            pins,
            onUnpin,
            onUnpinAll,
            isE2ee,
            safetyNumber,
            onTyping,
            onPickFile,
            isRecording,
            getRecordingMs,
            onRecordStart,
            onRecordEnd,
            onRecordCancel,
            onHeaderClick,
            muted,
            onMuteChat,
            onOpenChatTheme,
            onClearHistory,
            loadingOlder,
            hasMore,
            onLoadOlder,
            onVoiceCall,
            onVideoCall,
            pendingMessage,
            consumePendingMessage,
            onBack,
        )
    }
}
