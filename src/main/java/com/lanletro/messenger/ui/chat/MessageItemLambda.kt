/*
 * Bundles the whole argument list of messageItem into one object that can be called with a
 * Composer and a changed value, so the message item can be drawn again later with exactly the same
 * inputs. Each argument sits in a read-only field set at construction. Invoking the object only
 * forwards those fields, so drawing with different inputs needs a new instance.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.lanletro.messenger.data.model.Message

// Re-invokes messageItem with the captured arguments and the composer it is given.
class MessageItemLambda(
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
        // Arguments go by position and must follow messageItem's parameter order. Neighbouring
        // fields of the same type would still compile if swapped: the four () -> Unit callbacks,
        // startIndex and endIndex, or colorIndex, maxWidth and flags.
        messageItem(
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
