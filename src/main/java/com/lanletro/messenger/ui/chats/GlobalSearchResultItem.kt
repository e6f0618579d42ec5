/*
 * Renders one row of a global message search list. It takes the hit at the given position, finds
 * that hit's chat in the loaded chat list, and shows the chat's avatar, its title and a two-line
 * excerpt of the message body. Tapping the row passes the hit's chat id and message id to the
 * caller's callback.
 */
package com.lanletro.messenger.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanletro.messenger.data.local.SearchIndex
import com.lanletro.messenger.data.model.Chat
import com.lanletro.messenger.ui.components.Avatar
import com.lanletro.messenger.ui.theme.MsgColors

/**
 * Precondition: index must lie within items, or items[index] throws.
 */
@Composable
internal fun LazyItemScope.GlobalSearchResultItem(
    index: Int, items: List<SearchIndex.Hit>, chats: List<Chat>,
    onOpenMessage: (String, String) -> Unit, myUserId: String, colors: MsgColors,
) {
    val hit = items[index]
    // Scans the whole chat list once per row. The result is null when the hit's chat is not in the
    // list; the avatar then gets nulls and the title falls back to a fixed label.
    val chat = chats.firstOrNull { it.id == hit.chatId }
    Row(
        Modifier.fillMaxWidth().clickable { onOpenMessage(hit.chatId, hit.messageId) }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(chat?.peerAvatar(myUserId), chat?.displayName(myUserId), 46.dp, placeholderColor = colors.accent)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text the width left after the 46dp avatar and 12dp spacer, so both
        // lines are cut with an ellipsis at that width.
        Column(Modifier.weight(1f)) {
            Text(
                chat?.displayName(myUserId) ?: "Чат", color = colors.textPrimary, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                hit.body, color = colors.textSecondary, fontSize = 13.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
