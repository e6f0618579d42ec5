/*
 * Draws one tappable row in a lazy list, picked by index from a chat list, with the chat's avatar
 * and name. Tapping asks the view model to forward the given message to that chat, then clears the
 * shared state that holds the pending message.
 */
package com.lanletro.messenger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanletro.messenger.data.model.Chat
import com.lanletro.messenger.data.model.Message
import com.lanletro.messenger.ui.components.Avatar

// One chat in the forward picker; tapping it forwards the message and closes the picker.
@Composable
internal fun LazyItemScope.ItemContent(
    items: List<Chat>,
    index: Int,
    vm: MessengerViewModel,
    msg: Message,
    forwardMessage: MutableState<Message?>,
) {
    // The index must be within the list, or this throws.
    val chat = items[index]
    // The name depends on the current user's id, and the same value feeds both the avatar and the
    // text.
    val name = chat.displayName(vm.repo.prefs.userId)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // The lambda captures msg itself, so the forward still uses it after the state is
                // cleared on the next line.
                vm.forwardMessage(chat.id, msg)
                forwardMessage.value = null
            }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(chat.peerAvatar(vm.repo.prefs.userId), name, 44.dp)
        Spacer(Modifier.width(12.dp))
        Text(
            name,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
