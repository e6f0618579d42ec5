/*
 * Captures the full input set for messageItemExtra and forwards it, together with the Composer and
 * changed value supplied at each call. The class itself holds no mutable state and does no work
 * beyond that single call. Rendering with a different message, selection or width therefore means
 * building a new instance, because every field is read-only.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.lanletro.messenger.data.model.Message

// Re-invokes messageItemExtra with the captured arguments and the composer it is given.
class MessageItemExtraLambda(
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
        // The order here must track messageItemExtra's parameters exactly. Swapping same-typed
        // neighbours, such as isRead and isSelected or the Int trio ending in flags, compiles but
        // feeds the wrong values.
        messageItemExtra(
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
