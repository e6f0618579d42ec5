/*
 * Bundles the whole argument list of MessageBubble into one composable object, so the message
 * item can be drawn again later with exactly the same inputs. Each argument sits in a read-only field set at construction. Invoking the object only
 * forwards those fields, so drawing with different inputs needs a new instance.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.lanletro.messenger.data.model.Message

// Re-invokes MessageBubble (the compiled form's messageItem) with the captured arguments.
// The field names are guesses; what each field holds is named by the MessageBubble parameter it feeds.
class MessageItemLambda(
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
        // Arguments go by position and must follow messageItem's parameter order. Neighbouring
        // fields of the same type would still compile if swapped: the four () -> Unit callbacks,
        // startIndex and endIndex, or colorIndex, maxWidth and flags.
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
