/*
 * Renders the body of a pinned-messages panel for one chat: a header row, then either an
 * empty-state message or a scrollable list of pins, then a close button. The function keeps no
 * state of its own and forwards every action to the caller through callbacks, so the caller owns
 * the pin list and must supply an updated list after an unpin. Each row is drawn by
 * MessageListItem, which receives the jump and single-unpin callbacks unchanged, together with the
 * current user's id.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanletro.messenger.data.model.Chat
import com.lanletro.messenger.data.remote.PinnedItem
import com.lanletro.messenger.ui.theme.MsgColors

@Composable
internal fun PinnedMessagesContent(
    pins: List<PinnedItem>,
    colors: MsgColors,
    chat: Chat?,
    onGoTo: (String) -> Unit,
    myUserId: String,
    onUnpin: (String) -> Unit,
    onDismiss: () -> Unit,
    onUnpinAll: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Default.PushPin,
                contentDescription = null,
                tint = colors.accent,
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.width(8.dp))
            // The count is added only when there are pins, so three pins give the base title
            // followed by "(3)". The weight(1f) modifier gives the title the leftover width, which
            // pushes the unpin-all button to the end of the row.
            Text(
                text = if (pins.isEmpty()) "Закреплённые сообщения" else
                    "Закреплённые сообщения (${pins.size})",
                color = colors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // Hidden on an empty list, so onUnpinAll is never offered when there is nothing to
            // unpin.
            if (pins.isNotEmpty()) {
                IconButton(
                    onClick = { onUnpinAll() },
                ) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "Открепить все",
                        tint = colors.danger,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        if (pins.isEmpty()) {
            Text("В этом чате нет закреплённых сообщений", color = colors.textSecondary, fontSize = 14.sp)
        } else {
            // Capping the height at 380 dp makes a long pin list scroll inside that space, which
            // keeps the close button below it in view.
            LazyColumn(
                    modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 380.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Items are keyed by pin id, so ids must be unique within pins, because Compose
                // rejects duplicate keys in a lazy list. A null chat makes every row treat the
                // chat type as "private".
                items(
                    count = pins.size,
                    key = { index -> pins[index].id },
                ) { index ->
                    MessageListItem(
                        pin = pins[index],
                        chatType = chat?.type ?: "private",
                        colors = colors,
                        onJump = onGoTo,
                        onUnpin = onUnpin,
                        myUserId = myUserId,
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Aligned to the column's end. It only calls onDismiss and leaves the pins untouched.
        TextButton(
            onClick = { onDismiss() },
            modifier = Modifier.align(Alignment.End),
        ) {
            Text("Закрыть")
        }
    }
}
