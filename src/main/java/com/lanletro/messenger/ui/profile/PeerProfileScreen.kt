/*
 * Renders another user's profile: avatar, name, presence, phone, @username and about, the state of
 * end-to-end encryption with a dialog showing the safety code, and the actions to message the user
 * and to clear the chat history with them. Every action goes back to the caller through callbacks.
 */
package com.lanletro.messenger.ui.profile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanletro.messenger.data.model.User
import com.lanletro.messenger.ui.components.Avatar
import com.lanletro.messenger.ui.theme.getMsgColors
import com.lanletro.messenger.util.PhoneUtil
import com.lanletro.messenger.util.TimeUtils

/**
 * The safety code can be opened only while isE2ee is true and safetyNumber is known. For the user's
 * own profile (isSelf) the message and clear-history actions are left out.
 */
@Composable
fun PeerProfileScreen(
    user: User,
    isE2ee: Boolean,
    safetyNumber: String?,
    isSelf: Boolean,
    onMessage: () -> Unit,
    onBack: () -> Unit,
    onClearHistory: () -> Unit,
) {
    val c = getMsgColors()
    var showCode by remember { mutableStateOf(false) }
    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().background(c.bg).statusBarsPadding().verticalScroll(rememberScrollState())) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = c.textPrimary) }
            Text("Профиль", color = c.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Avatar(user.avatarUrl, user.fullName ?: user.phone, 104.dp, user.isOnline, c.online, c.accent)
            Spacer(Modifier.height(12.dp))
            Text(user.fullName ?: "Без имени", color = c.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(if (user.isOnline) "в сети" else TimeUtils.lastSeenLabel(user.lastSeenAt), color = c.textSecondary, fontSize = 13.sp)
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            user.phone?.takeIf { it.isNotBlank() }?.let { InfoLine("Телефон", PhoneUtil.display(it)) }
            user.username?.takeIf { it.isNotBlank() }?.let { InfoLine("Имя пользователя", "@$it") }
            user.about?.takeIf { it.isNotBlank() }?.let { InfoLine("О себе", it) }
            if (!isSelf) Button(
                onClick = onMessage,
                colors = ButtonDefaults.buttonColors(containerColor = c.accent),
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            ) { Text("Написать сообщение", fontWeight = FontWeight.SemiBold) }
            Spacer(Modifier.height(16.dp))
            Text(
                if (isE2ee) "🔒 Сквозное шифрование включено" else "Сквозное шифрование недоступно: у собеседника нет ключа",
                color = c.textSecondary, fontSize = 13.sp,
            )
            if (isE2ee && safetyNumber != null) OutlinedButton(
                onClick = { showCode = true },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                content = peerProfileSecurityCodeLabel(c),
            )
            if (!isSelf) Text(
                "Очистить историю", color = c.danger, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.fillMaxWidth().clickable(onClick = onClearHistory).padding(vertical = 16.dp),
            )
        }
    }

    // The code is the same on both devices when both sides hold each other's real keys.
    if (showCode && safetyNumber != null) AlertDialog(
        onDismissRequest = { showCode = false },
        confirmButton = { TextButton(onClick = { showCode = false }) { Text("Закрыть", color = c.accent) } },
        title = { Text("Код безопасности", color = c.textPrimary) },
        text = {
            Column {
                Text(safetyNumber, fontFamily = FontFamily.Monospace, fontSize = 16.sp, color = c.textPrimary)
                Spacer(Modifier.height(8.dp))
                Text("Сравните этот код с кодом на устройстве собеседника: если они совпадают, переписка защищена.", color = c.textSecondary, fontSize = 13.sp)
            }
        },
        containerColor = c.surface,
    )
}

/** A small caption above its value, as in the profile's info block. */
@Composable
private fun InfoLine(caption: String, value: String) {
    val c = getMsgColors()
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(value, color = c.textPrimary, fontSize = 15.sp)
        Text(caption, color = c.textSecondary, fontSize = 12.sp)
    }
}
