/*
 * Renders one row of a user search list, finding the user by position in a fixed list. The caller
 * builds the instance with the users, a click callback and a color set, then calls it with an item
 * scope and an index. The row shows an avatar, a bold title and an optional second line, and a tap
 * anywhere on it passes that user to the callback.
 */
package com.lanletro.messenger.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import com.lanletro.messenger.data.model.User
import com.lanletro.messenger.ui.components.Avatar
import com.lanletro.messenger.ui.theme.MsgColors

class GlobalSearchUserItem(
    private val items: List<User>,
    private val onOpenUser: (User) -> Unit,
    private val colors: MsgColors
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws before anything is drawn.
        val item = items[index]

        // clickable comes before padding, so the padding is also part of the tap area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onOpenUser(item) }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Avatar(
                url = item.avatarUrl,
                name = item.fullName,
                size = 46.dp,
                placeholderColor = colors.accent
            )

            Spacer(modifier = Modifier.width(12.dp))

            // The column takes all width left after the avatar and spacer, so long text is cut
            // with an ellipsis. The second line is a non-blank username with "@" in front, else
            // the phone. If both are missing or blank, that line is left out, so for username "  "
            // and phone "123" it shows "123".
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Only a null name falls through to the phone and then to the fixed placeholder; a
                // blank name is shown as it is.
                Text(
                    text = item.fullName ?: item.phone ?: "Без имени",
                    color = colors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Вторая строка: "@username", если он задан, иначе телефон
                (item.username?.takeIf { it.isNotBlank() }?.let { "@$it" } ?: item.phone)
                    ?.takeIf { it.isNotBlank() }
                    ?.let { secondary ->
                        Text(
                            text = secondary,
                            color = colors.textSecondary,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
            }
        }
    }
}
