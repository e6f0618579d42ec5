/*
 * Keeps every argument messageItemMenu needs and replays them, followed by the caller's Composer
 * and changed value, each time it is invoked. Its field list is identical to the classes that feed
 * messageItem and messageItemExtra; only the target function differs. A change to one of those
 * signatures is therefore not mirrored here automatically.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.lanletro.messenger.data.model.Message

// Re-invokes messageItemMenu with the captured arguments and the composer it is given.
class MessageItemMenuLambda(
    private val message: Message,
    private val isMine: Boolean,
    private val reactions: List<*>,
    private val senderName: String?,
    private val onLongPress: (Offset, Size) -> Unit,
    private val timeText: String,
    private val startIndex: Int,
    private val endIndex: Int,
    private val isRead: Boolean,
    private val onReply: () -> Unit,
    private val onEdit: () -> Unit,
    private val onDelete: () -> Unit,
    private val onCopy: () -> Unit,
    private val onReact: (String) -> Unit,
    private val onAttachment: (String, String) -> Unit,
    private val onSelect: Function1<*, *>,
    private val bodyContent: Function4<*, *, *, *, *>,
    private val avatarUrl: String?,
    private val isSelected: Boolean,
    private val colorIndex: Int,
    private val maxWidth: Int,
    private val flags: Int
) : (androidx.compose.runtime.Composer, Int) -> Unit {
    override fun invoke(
        composer: androidx.compose.runtime.Composer,
        changed: Int
    ) {
        // Matching is purely positional. onReply, onEdit, onDelete and onCopy share a type, as do
        // the Int fields, so a misordered argument is not caught by the compiler.
        messageItemMenu(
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
            colorIndex,
            maxWidth,
            flags,
            composer,
            changed
        )
    }
}
