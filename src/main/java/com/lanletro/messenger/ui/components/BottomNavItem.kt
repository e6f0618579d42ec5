/*
 * Pairs each bottom navigation destination with its Russian on-screen label and Material icon. The
 * enum is private, so only code in this file can refer to it: MaxBottomBar draws one item per
 * entry, in declaration order, so an entry's ordinal is its tab index.
 */
package com.lanletro.messenger.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.lanletro.messenger.ui.theme.MsgColors

private enum class BottomNavItem(val label: String, val icon: ImageVector) {
    CHATS("Чаты", Icons.Default.ChatBubbleOutline),
    CALLS("Звонки", Icons.Default.Phone),
    CONTACTS("Контакты", Icons.Default.Person),
    PROFILE("Профиль", Icons.Default.AccountCircle)
}

/** The app's bottom bar; the chats tab carries a badge with the unread count while it is above 0. */
@Composable
fun MaxBottomBar(selected: Int, onSelect: (Int) -> Unit, unreadChats: Int, colors: MsgColors) {
    NavigationBar(containerColor = colors.surface) {
        BottomNavItem.entries.forEach { item ->
            NavigationBarItem(
                selected = selected == item.ordinal,
                onClick = { onSelect(item.ordinal) },
                icon = {
                    BadgedBox(badge = {
                        if (item == BottomNavItem.CHATS && unreadChats > 0) {
                            Badge(containerColor = colors.unread) { Text(if (unreadChats > 99) "99+" else "$unreadChats") }
                        }
                    }) { Icon(item.icon, contentDescription = null) }
                },
                label = { Text(item.label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = colors.accent,
                    selectedTextColor = colors.accent,
                    indicatorColor = colors.accentSoft,
                    unselectedIconColor = colors.textSecondary,
                    unselectedTextColor = colors.textSecondary,
                ),
            )
        }
    }
}
