/*
 * Puts the forward picker inside a Surface with 24dp rounded corners, using the theme's surface
 * colour. Tonal and shadow elevation are both zero, so there is no tint overlay and no shadow. All
 * four arguments are handed on to ForwardChatsContent unchanged.
 */
package com.lanletro.messenger.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import com.lanletro.messenger.data.model.Chat
import com.lanletro.messenger.data.model.Message

@Composable
internal fun ForwardChatsSurface(
    chats: State<List<Chat>>,
    vm: MessengerViewModel,
    msg: Message,
    forwardMessage: MutableState<Message?>,
) {
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        ForwardChatsContent(chats, vm, msg, forwardMessage)
    }
}
