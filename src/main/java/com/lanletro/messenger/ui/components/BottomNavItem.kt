/*
 * Pairs each bottom navigation destination with its Russian on-screen label and Material icon. The
 * enum is private, so only code in this file can refer to it.
 */
package com.lanletro.messenger.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.ui.graphics.vector.ImageVector

private enum class BottomNavItem(val label: String, val icon: ImageVector) {
    CHATS("Чаты", Icons.Default.ChatBubbleOutline),
    CALLS("Звонки", Icons.Default.Phone),
    CONTACTS("Контакты", Icons.Default.Person),
    PROFILE("Профиль", Icons.Default.AccountCircle)
}
