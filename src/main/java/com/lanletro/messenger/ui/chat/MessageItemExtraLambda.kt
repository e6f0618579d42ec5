/*
 * Captures the full input set for MessageBubble and forwards it each time it is drawn. The class itself holds no mutable state and does no work
 * beyond that single call. Rendering with a different message, selection or width therefore means
 * building a new instance, because every field is read-only.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.lanletro.messenger.data.model.Message

// Re-invokes MessageBubble (the compiled form's messageItemExtra) with the captured arguments.
// The field names are guesses; what each field holds is named by the MessageBubble parameter it feeds.
class MessageItemExtraLambda(
    private val message: Message,
    private val isMine: Boolean,
    private val reactions: List<Color>,
    private val senderName: String,
    private val onLongPress: suspend (Message) -> Unit,
    private val timeText: String,
    private val startIndex: Int,
    private val endIndex: Int,
    private val isRead: Boolean,
    private val onReply: () -> Unit,
    private val onEdit: () -> Unit,
    private val onDelete: () -> Unit,
    private val onCopy: () -> Unit,
    private val onReact: (Int) -> Unit,
    private val onAttachment: (Double, Double) -> Unit,
    private val onSelect: (Message) -> Unit,
    private val bodyContent: (String, String, String, String?) -> Unit,
    private val avatarUrl: String?,
    private val isSelected: Boolean,
    private val colorIndex: Int,
    private val maxWidth: Int,
    private val flags: Int
) : @Composable () -> Unit {
    // colorIndex, maxWidth and flags were the compiled form's changed/default flags; the source
    // MessageBubble takes none of them.
    @Composable
    override fun invoke() {
        // The order here must track messageItemExtra's parameters exactly. Swapping same-typed
        // neighbours, such as isRead and isSelected or the Int trio ending in flags, compiles but
        // feeds the wrong values.
        MessageBubble(
            message,
            isMine,
            reactions,
            senderName,
            onLongPress,
            timeText,
            startIndex,
            endIndex,
            isRead,
            onReply,
            onEdit,
            onDelete,
            onCopy,
            onReact,
            onAttachment,
            onSelect,
            bodyContent,
            avatarUrl,
            isSelected,
        )
    }
}
