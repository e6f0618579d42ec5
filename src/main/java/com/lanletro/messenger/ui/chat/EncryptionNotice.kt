/*
 * Draws a centered, rounded banner in a lazy chat list saying the chat's content is end-to-end
 * encrypted. A full-width outer row centers an inner pill row that holds a small lock icon, a gap
 * and the notice text, all colored from the given MsgColors.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanletro.messenger.ui.theme.MsgColors

/**
 * Declared on LazyItemScope, so it can only be called from inside a lazy list item block.
 */
@Composable
internal fun LazyItemScope.EncryptionNotice(colors: MsgColors) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // Clip comes before background so the soft accent fill follows the 12 dp corners, and
        // padding after it keeps the text inside the fill.
        Row(
            Modifier.clip(RoundedCornerShape(12.dp))
                .background(colors.accentSoft)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With a null content description, accessibility services do not announce the icon.
            Icon(
                Icons.Default.Lock, contentDescription = null,
                modifier = Modifier.size(13.dp), tint = colors.accent
            )
            Spacer(Modifier.width(6.dp))
            // Russian notice saying that messages, voice notes, photos and files are end-to-end
            // encrypted and unreadable outside the chat, server included.
            Text(
                "Сообщения, голосовые, фото и файлы в этом чате защищены сквозным шифрованием. " +
                    "Никто за пределами чата, включая сервер, не может их прочитать",
                color = colors.textSecondary,
                fontSize = 11.sp,
                lineHeight = 14.sp
            )
        }
    }
}
