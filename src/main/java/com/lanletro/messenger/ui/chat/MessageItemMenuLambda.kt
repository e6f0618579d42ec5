/*
 * Keeps every argument MessageBubble needs and replays them each time it is drawn. Its field list is identical to MessageItemLambda and
 * MessageItemExtraLambda, which draw the same bubble. A change to one of those
 * signatures is therefore not mirrored here automatically.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.lanletro.messenger.data.model.Message

// Re-invokes MessageBubble (the compiled form's messageItemMenu) with the captured arguments.
// The field names are guesses; what each field holds is named by the MessageBubble parameter it feeds.
class MessageItemMenuLambda(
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
        // Matching is purely positional. onReply, onEdit, onDelete and onCopy share a type, as do
        // the Int fields, so a misordered argument is not caught by the compiler.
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
