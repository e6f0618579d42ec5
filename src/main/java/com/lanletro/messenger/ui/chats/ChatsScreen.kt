/*
 * Renders the main chat list screen, which switches between two modes driven by a single text
 * query. With a blank query it shows a tab-filtered list of chats, optionally topped by a row for
 * the self-chat. With a non-blank query it shows global search results: the matching chats, people
 * from a suspend lookup and messages from the local search index. ChatsScreen owns the tab and query state,
 * derives the filtered list and two asynchronously produced result lists from them, and hands each
 * row to a private composable. Every user action goes back to the caller through callbacks, and
 * the two public helpers at the end format a row's last-message preview and time.
 */
package com.lanletro.messenger.ui.chats

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.crypto.E2EECryptoManager
import com.lanletro.messenger.data.model.Chat
import com.lanletro.messenger.ui.components.Avatar

/**
 * ChatsScreen — главный экран: логотип в шапке, глобальный поиск
 * (контакты / сообщения), чипы-фильтры, список чатов, меню действий.
 */
private val TABS = listOf("Все", "Личные", "Группы")

/**
 * The caller supplies the chat list and handles every action, so this composable only keeps UI
 * state. searchPeople is a suspend function because it runs inside produceState. Its default
 * returns an empty list, which means the Contacts section never appears unless the caller passes a
 * real lookup.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun ChatsScreen(
    chats: List<Chat>,
    currentUserId: String?,
    onOpenChat: (Chat) -> Unit,
    onOpenSaved: () -> Unit,
    onNewChat: () -> Unit,
    onOpenProfile: () -> Unit,
    onTogglePin: (Chat) -> Unit,
    onToggleMute: (Chat) -> Unit,
    onDeleteChat: (Chat) -> Unit,
    /** Глобальный поиск: найденный контакт. */
    onPickUser: (com.lanletro.messenger.data.model.User) -> Unit = {},
    /** Глобальный поиск: найденное сообщение (chatId, messageId). */
    onSearchPicked: (chatId: String, messageId: String) -> Unit = { _, _ -> },
    /** Поиск людей для глобального поиска. */
    searchPeople: suspend (String) -> List<com.lanletro.messenger.data.model.User> = { emptyList() },
    onBack: () -> Unit,
    /** Потянуть список вниз — обновить чаты. */
    onRefresh: () -> Unit = {},
) {
    // The theme colors are read once here and passed down explicitly to the private helpers, which
    // do not read the theme themselves.
    val colors = com.lanletro.messenger.ui.theme.msgColors
    // tab indexes TABS, where 0 is all chats, 1 is direct chats and 2 is groups plus channels. Any
    // other value falls into the else branch of the filter below and behaves like 0. Plain
    // remember keeps the value across recompositions but not when the activity is recreated.
    var tab by remember { mutableStateOf(0) }
    // One query string drives the local chat filter, the mode switch between list and search
    // results, and both global search producers.
    var query by remember { mutableStateOf("") }
    // Back сначала очищает поиск, затем уходит назад.
    BackHandler(enabled = true) {
        // The handler is always enabled, so it consumes every back press on this screen. A first
        // press with text in the field clears it and returns to the list, and only a press with an
        // empty field reaches onBack.
        when {
            query.isNotEmpty() -> { query = "" }
            else -> onBack()
        }
    }
    // The filter is recomputed on every recomposition from the current chats, tab and query, so
    // nothing here needs invalidating when the caller passes a new list.
    val base = chats.filter { c ->
        // «Избранное» (чат самому себе) в общем списке не показываем — оно
        // доступно одной кнопкой через SavedRow ниже.
        if (c.isSavedChat) return@filter false
        // Type strings are compared exactly. A chat whose type is none of "direct", "group" or
        // "channel" therefore appears only on tab 0.
        val byTab = when (tab) {
            1 -> c.type == "direct"
            2 -> c.type == "group" || c.type == "channel"
            else -> true
        }
        // The query is trimmed and lowercased before the case-insensitive substring match on the
        // display name and the raw last message text. For example, "  Ann " becomes "ann" and
        // matches the name "Anna".
        val q = query.trim().lowercase()
        val byQuery = q.isEmpty() || run {
            val name = c.displayName(currentUserId).lowercase()
            val preview = (c.lastMessageText ?: "").lowercase()
            name.contains(q) || preview.contains(q)
        }
        byTab && byQuery
    }
    // Чат «Избранное» (с самим собой) — показываем в шапке списка на вкладке
    // «Все» и только если нет активного поиска.
    val savedChat = chats.firstOrNull { it.isSavedChat }
    // This depends only on the tab and the query, not on whether a saved chat exists. When
    // savedChat is null the row still shows, using its default subtitle and no time.
    val showSavedRow = tab == 0 && query.isBlank()
    // Пустой отфильтрованный список — показываем большой placeholder в центре.
    val isIdle = base.isEmpty() && !showSavedRow
    // This trimmed value is the key for both producers below. Typing "ann" and then "ann " keeps
    // the same key, so no new search starts.
    val searchQuery = query.trim()

    // Глобальный поиск: контакты и сообщения из локального индекса.
    val peopleResults by androidx.compose.runtime.produceState(
        initialValue = emptyList<com.lanletro.messenger.data.model.User>(),
        key1 = searchQuery,
    ) {
        // People search needs at least two characters after trimming, so "a" yields an empty list.
        // When the key changes, produceState cancels the previous producer and launches a new one.
        // The old result stays visible until the new call assigns its value.
        value = if (searchQuery.length < 2) {
            emptyList()
        } else {
            searchPeople(searchQuery)
        }
    }
    val msgHits by androidx.compose.runtime.produceState(
        initialValue = emptyList<com.lanletro.messenger.data.local.SearchIndex.Hit>(),
        key1 = searchQuery,
    ) {
        // Unlike people search, the message index is queried for any non-blank query, including a
        // single character.
        value = if (searchQuery.isBlank()) {
            emptyList()
        } else {
            com.lanletro.messenger.AppContainer.searchIndex
                .searchAll(searchQuery)
        }
    }

    // The root box paints the background across the whole screen, including behind the status bar.
    Box(
        Modifier.fillMaxSize().background(colors.bg),
        contentAlignment = Alignment.TopStart,
    ) {
        // statusBarsPadding moves the header and everything below it out from under the status
        // bar, while the background above still shows through.
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            // Шапка: логотип + кнопка «Новый чат»
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This is the header logo text.
                Text(
                    "Lanletro",
                    color = colors.textPrimary,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The weighted spacer takes all the free width, which pushes the new-chat button
                // to the end of the row.
                Spacer(Modifier.weight(1f))
                IconButtonMax(Icons.Default.AccountCircle, colors.accent, onOpenProfile, "Профиль")
                // Tapping the plus button calls onNewChat, the same callback used by the empty
                // placeholder.
                IconButtonMax(
                    icon = Icons.Default.Add,
                    tint = colors.accent,
                    onClick = onNewChat,
                    description = "Новый чат",
                )
            }

            // Поиск по чатам, контактам и сообщениям
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                leadingIcon = {
                    Icon(
                        Icons.Default.Search,
                        null,
                        tint = colors.textSecondary,
                        modifier = Modifier.size(20.dp),
                    )
                },
                placeholder = {
                    Text(
                        "Чаты и сообщения",
                        fontSize = 14.sp,
                    )
                },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                shape = RoundedCornerShape(24.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = colors.surface,
                    unfocusedContainerColor = colors.surface,
                    focusedBorderColor = colors.accent,
                    unfocusedBorderColor = colors.border,
                ),
            )

            // Чипы-фильтры
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Tapping a chip only sets tab. The tab persists while searching, although global
                // results ignore it, and it decides whether the saved row returns after the query
                // is cleared.
                TABS.forEachIndexed { i, label ->
                    ChipFilter(label, tab == i, { tab = i }, colors)
                }
            }

            // The mode switch uses isNotBlank, so a whitespace-only query keeps the chat list and
            // does not show search results. The back handler still treats such a query as text to
            // clear.
            if (query.isNotBlank()) {
                // Глобальный поиск: контакты и сообщения
                GlobalSearchResults(
                    people = peopleResults,
                    messages = msgHits,
                    chats = chats,
                    found = base,
                    chatRow = { c -> ChatRowMax(c, currentUserId, { onOpenChat(c) }, { onTogglePin(c) }, { onToggleMute(c) }, { onDeleteChat(c) }) },
                    currentUserId = currentUserId,
                    onPickUser = onPickUser,
                    onPickMsg = onSearchPicked,
                    colors = colors,
                )
            } else {
                // isIdle already accounts for the saved row, so the placeholder replaces the whole
                // list, header row included.
                if (isIdle) {
                    EmptyChats(onNewChat = onNewChat, colors = colors)
                } else {
                    // LazyColumn с ячейкой «Избранное» вверху.
                    androidx.compose.material3.pulltorefresh.PullToRefreshBox(false, onRefresh) {
                    androidx.compose.foundation.lazy.LazyColumn(
                        Modifier.fillMaxSize(),
                    ) {
                        // The saved row is an extra item ahead of the chat items, so list
                        // positions are offset by one whenever it is shown.
                        if (showSavedRow) {
                            // This fixed key shares the LazyColumn key space with chat ids, and
                            // all keys in one list must be unique.
                            item(key = "__saved__") {
                                // A blank last message text is turned into null here, so SavedRow
                                // falls back to its default description.
                                SavedRow(
                                    onClick = onOpenSaved,
                                    subtitle = savedChat?.lastMessageText
                                        ?.ifBlank { null }
                                        ?: "Заметки, фото, голосовые и геопозиции",
                                    time = savedChat?.lastMessageAt,
                                    colors = colors,
                                )
                            }
                        }
                        // Items are keyed by chat id, so each row keeps its remembered state when
                        // the list reorders. Duplicate chat ids would make LazyColumn throw. Each
                        // callback captures base[idx] from the composition that built the row.
                        items(
                            count = base.size,
                            key = { base[it].id },
                        ) { idx ->
                            ChatRowMax(
                                chat = base[idx],
                                currentUserId = currentUserId,
                                onClick = { onOpenChat(base[idx]) },
                                onTogglePin = { onTogglePin(base[idx]) },
                                onToggleMute = { onToggleMute(base[idx]) },
                                onDelete = { onDeleteChat(base[idx]) },
                            )
                        }
                        // Отступ в конце списка.
                        item { Spacer(Modifier.height(80.dp)) }
                    }
                    }
                }
            }
        }
    }
}

/**
 * This is a plain 40 dp clickable box with a 22 dp icon and an optional content description, used
 * for the header actions.
 */
@Composable
private fun IconButtonMax(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    tint: androidx.compose.ui.graphics.Color,
    onClick: () -> Unit,
    description: String? = null,
) {
    Box(
        Modifier.size(40.dp).clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, description, tint = tint, modifier = Modifier.size(22.dp))
    }
}

/**
 * RoundedCornerShape(50) is a percentage, so every chip becomes a pill. The selected chip gets the
 * accent fill with white semibold text, and unselected chips use the surface fill.
 */
@Composable
private fun ChipFilter(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    colors: com.lanletro.messenger.ui.theme.MsgColors,
) {
    Box(
        Modifier.clip(RoundedCornerShape(50))
            .background(if (selected) colors.accent else colors.surface)
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) androidx.compose.ui.graphics.Color.White else colors.textSecondary,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/**
 * A centered placeholder shown when the filtered list is empty and no saved row applies. Its
 * button reuses onNewChat.
 */
@Composable
private fun EmptyChats(
    onNewChat: () -> Unit,
    colors: com.lanletro.messenger.ui.theme.MsgColors,
) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Box(
            Modifier.size(96.dp).clip(CircleShape)
                .background(colors.accentSoft),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Default.ChatBubbleOutline,
                null,
                tint = colors.accent,
                modifier = Modifier.size(46.dp),
            )
        }
        Spacer(Modifier.height(20.dp))
        Text(
            "У вас пока нет чатов",
            color = colors.textPrimary,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Найдите собеседника по номеру телефона или создайте группу",
            color = colors.textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(22.dp))
        Button(
            onClick = onNewChat,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colors.accent),
            modifier = Modifier.height(48.dp),
        ) {
            Icon(Icons.Default.Add, null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Создать чат", fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Глобальный поиск: контакты и локальные сообщения из индекса.
 */
@Composable
private fun GlobalSearchResults(
    people: List<com.lanletro.messenger.data.model.User>,
    messages: List<com.lanletro.messenger.data.local.SearchIndex.Hit>,
    chats: List<Chat>,
    found: List<Chat>,
    chatRow: @Composable (Chat) -> Unit,
    currentUserId: String?,
    onPickUser: (com.lanletro.messenger.data.model.User) -> Unit,
    onPickMsg: (String, String) -> Unit,
    colors: com.lanletro.messenger.ui.theme.MsgColors,
) {
    // Matching chats come first, then people, then messages. Item keys carry "c_", "p_" and "m_"
    // prefixes, and the headers have their own literal keys, so a user id equal to a message id
    // does not collide.
    androidx.compose.foundation.lazy.LazyColumn(Modifier.fillMaxSize()) {
        // Чаты, чьё имя или последнее сообщение совпали с запросом.
        items(found.size, key = { "c_${found[it].id}" }) { i -> chatRow(found[i]) }
        if (people.isNotEmpty()) {
            item(key = "__h_people") { SectionHeader("Контакты", colors) }
            // Each tapped contact is passed whole to onPickUser, and this screen does not open a
            // chat for it.
            items(
                people.size,
                key = GlobalSearchItemKey({ "p_${it.id}" }, people),
                contentType = GlobalSearchItemContentType(GlobalSearchNullContentType, people),
            ) { i -> GlobalSearchUserItem(people, onPickUser, colors)(this, i) }
        }
        // Сообщения из локального индекса.
        if (messages.isNotEmpty()) {
            item(key = "__h_msgs") { SectionHeader("Сообщения", colors) }
            // Hits are keyed by messageId alone, so the same message id appearing in two hits
            // would collide.
            items(messages.size, key = { "m_${messages[it].messageId}" }) { i ->
                GlobalSearchResultItem(i, messages, chats, onPickMsg, currentUserId.orEmpty(), colors)
            }
        }
        // This appears whenever all three lists are empty. That includes the moment right after typing,
        // before either producer has assigned a result.
        if (found.isEmpty() && people.isEmpty() && messages.isEmpty()) {
            item(key = "__h_empty") {
                Text(
                    "Ничего не найдено",
                    color = colors.textSecondary,
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                )
            }
        }
        // The bottom spacer gives 80 dp of extra scroll at the end of the results.
        item { Spacer(Modifier.height(80.dp)) }
    }
}

/**
 * This is the accent-colored section title used for the Contacts and Messages groups in search
 * results.
 */
@Composable
private fun SectionHeader(
    title: String,
    colors: com.lanletro.messenger.ui.theme.MsgColors,
) {
    Text(
        title,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        color = colors.accent,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Ячейка «Избранное»: иконка bookmark в круге + подпись. Показывается
 * в шапке списка на вкладке «Все» (когда нет активного поиска).
 */
@Composable
private fun SavedRow(
    onClick: () -> Unit,
    subtitle: String? = null,
    time: String? = null,
    colors: com.lanletro.messenger.ui.theme.MsgColors,
) {
    Row(
        Modifier.fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(52.dp).clip(CircleShape)
                .background(colors.accentSoft),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Default.Bookmark,
                contentDescription = null,
                tint = colors.accent,
                modifier = Modifier.size(24.dp),
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                "Избранное",
                color = colors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The subtitle falls back to the default description when it is null or blank,
            // mirroring the fallback already applied by the caller.
            Text(
                subtitle?.takeIf { it.isNotBlank() }
                    ?: "Заметки, фото, голосовые и геопозиции",
                color = colors.textSecondary,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
            )
        }
        // Время последнего сообщения — справа.
        if (!time.isNullOrBlank()) {
            // The time shown is the five characters after the first "T", so "<date>T14:37:12"
            // becomes "14:37". Without a "T" the first five characters of the whole string are
            // shown. Chat rows use timeShort instead.
            Text(
                text = time.substringAfter("T").take(5),
                color = colors.textSecondary,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * A single chat row made of avatar, name line, preview line, and a right column with the time and
 * unread badge. The menu flag is remembered per row, and the lazy item key keeps it tied to the
 * same chat.
 */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
private fun ChatRowMax(
    chat: Chat,
    currentUserId: String?,
    onClick: () -> Unit,
    onTogglePin: () -> Unit,
    onToggleMute: () -> Unit,
    onDelete: () -> Unit,
) {
    val colors = com.lanletro.messenger.ui.theme.msgColors
    var menu by remember { mutableStateOf(false) }

    Row(
        Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = { menu = true })
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 52 dp avatar, with the online indicator driven by peerOnline.
        Avatar(
            chat.peerAvatar(currentUserId),
            chat.displayName(currentUserId),
            52.dp,
            chat.peerOnline(),
            colors.online,
            colors.accent,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The pin icon comes before the name and adds its own 4 dp gap only when shown.
                if (chat.isPinned) {
                    Icon(
                        Icons.Default.PushPin,
                        contentDescription = "Закреплён",
                        tint = colors.textSecondary,
                        modifier = Modifier.size(13.dp),
                    )
                    Spacer(Modifier.width(4.dp))
                }
                // Giving the name weight 1 makes it shrink and ellipsize first, so the mute icon
                // after it always stays visible.
                Text(
                    chat.displayName(currentUserId),
                    modifier = Modifier.weight(1f),
                    color = colors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (chat.isMuted) {
                    Spacer(Modifier.width(4.dp))
                    Icon(
                        Icons.Default.NotificationsOff,
                        contentDescription = "Без звука",
                        tint = colors.textSecondary,
                        modifier = Modifier.size(13.dp),
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Read check marks appear only when the last message's sender id equals
                // currentUserId.
                if (chat.lastMessageSender == currentUserId) {
                    com.lanletro.messenger.ui.components.CheckMarks(
                        chat.lastMessageRead,
                        colors.accent,
                        colors.textSecondary,
                    )
                    Spacer(Modifier.width(4.dp))
                }
                // Known media types map to fixed labels without reading the text. Any other type
                // goes through decryptPreview, which handles empty, plain and encrypted text.
                val preview = when (chat.lastMessageType) {
                    "file" -> "📎 Файл"
                    "image" -> "📷 Фото"
                    "voice" -> "🎤 Голосовое"
                    "location" -> "📍 Геопозиция"
                    else -> decryptPreview(chat.lastMessageText, chat)
                }
                Text(
                    preview,
                    modifier = Modifier.weight(1f),
                    color = colors.textSecondary,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // The right column stacks the time above the badge with 6 dp spacing, aligned to the end.
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                timeShort(chat.lastMessageAt),
                color = colors.textSecondary,
                fontSize = 12.sp,
            )
            // The badge shows the exact count up to 99, and "99+" for anything above it. With no
            // unread messages, a 22 dp spacer of the same height keeps the time vertically aligned
            // across rows.
            if (chat.unreadCount > 0) {
                Box(
                    Modifier.size(22.dp).clip(RoundedCornerShape(50))
                        .background(colors.accent),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (chat.unreadCount > 99) "99+" else chat.unreadCount.toString(),
                        color = androidx.compose.ui.graphics.Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            } else Spacer(Modifier.height(22.dp))
        }
    }
    // Меню действий с чатом
    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
        // Each menu item closes the menu before calling its callback. The pin and mute labels are
        // read from the chat's current state, so they show the action the tap will perform.
        DropdownMenuItem(
            text = {
                Text(if (chat.isPinned) "Открепить" else "Закрепить")
            },
            onClick = { menu = false; onTogglePin() },
        )
        DropdownMenuItem(
            text = {
                Text(if (chat.isMuted) "Включить звук" else "Без звука")
            },
            onClick = { menu = false; onToggleMute() },
        )
        DropdownMenuItem(
            text = { Text("Удалить чат") },
            onClick = { menu = false; onDelete() },
        )
    }
}

/**
 * This delegates formatting of the last message time to TimeUtils.timeHm, and the null input is
 * passed through unchanged.
 */
fun timeShort(iso: String?): String =
    com.lanletro.messenger.util.TimeUtils.timeHm(iso)

/**
 * Расшифрование enc:v1:* в preview последнего сообщения в списке чатов.
 * Безопасный fallback «🔒 Сообщение» при отсутствии peerKey или ошибке.
 */
fun decryptPreview(text: String?, chat: Chat): String {
    // Null or blank text becomes the no-messages label. Text without the "enc:v1:" prefix is
    // returned unchanged, and only prefixed text is decrypted.
    if (text.isNullOrBlank()) return "Нет сообщений"
    if (!text.startsWith(E2EECryptoManager.PREFIX)) return text
    return try {
        // The key is looked up for the first entry in peers only. A chat with no peers gives a
        // null id and falls through to the lock label.
        val peer = chat.peers.firstOrNull()
        val peerId = peer?.id
        // The key comes from the chat's peer, else from the cached preferences, looked up by peer
        // id. prefs() is called with a safe call, so a null preferences object also leads to the
        // lock label.
        val peerKey = peer?.publicKey?.takeIf { it.isNotBlank() } ?: peerId?.let { AppContainer.prefs()?.cachedPeerKey(it) }
        if (peerKey.isNullOrBlank()) return "🔒 Сообщение"
        val pt = com.lanletro.messenger.AppContainer.crypto.decryptMessage(text, peerKey)
        // A decrypted text that is blank or starts with the lock emoji is shown as the same lock
        // label as a missing key. The catch turns any throwable from the lookup or decryption into
        // that label, so a bad preview never propagates out of the row.
        if (pt.isBlank() || pt.startsWith("🔒")) "🔒 Сообщение" else pt
    } catch (_: Throwable) {
        "🔒 Сообщение"
    }
}
