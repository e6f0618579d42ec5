/*
 * Shows a picker for choosing which chat to forward a message to: a title, then either a text for
 * when there are no chats or a scrollable list of chats, then a cancel button. Picking a chat
 * calls vm.forwardMessage with the chat id and message. Picking a chat and cancelling both set the
 * shared forwardMessage state back to null.
 */
package com.lanletro.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanletro.messenger.data.model.Chat
import com.lanletro.messenger.data.model.Message

/**
 * chats is passed as State so that the list is read at composition time and changes to it
 * recompose the picker; msg is used only for its id.
 */
@Composable
internal fun ForwardChatsContent(
    chats: State<List<Chat>>,
    vm: MessengerViewModel,
    msg: Message,
    forwardMessage: MutableState<Message?>,
) {
    Column(
        modifier = Modifier.padding(vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Переслать в…", modifier = Modifier.padding(horizontal = 20.dp), color = MaterialTheme.colorScheme.onSurface, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        // With an empty list no LazyColumn is built, and only the text for having no chats is
        // shown.
        if (chats.value.isEmpty()) {
            Text("Нет доступных чатов", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp))
        } else {
            // heightIn caps the list at 400dp, so a long chat list scrolls inside that height
            // instead of pushing the cancel row off the surface.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 400.dp),
            ) {
                // Keying by chat id keeps each row tied to its chat when the list changes, and
                // Compose rejects duplicate keys. Each row shows the chat's display name and
                // avatar (ItemContent).
                val list = chats.value
                items(
                    count = list.size,
                    key = ItemKeyAt({ (it as Chat).id }, list),
                    contentType = ItemContentTypeAt(NullContentType, list),
                ) { index ->
                    ItemContent(list, index, vm, msg, forwardMessage)
                    // A divider follows every row, the last one included.
                    HorizontalDivider(color = Color.White.copy(alpha = 0.14f))
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel only resets forwardMessage and never calls into the view model, so nothing is
            // forwarded.
            TextButton(onClick = { forwardMessage.value = null }) {
                Text("Отмена")
            }
        }
    }
}
