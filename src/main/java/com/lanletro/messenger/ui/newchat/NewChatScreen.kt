/*
 * Renders the new-chat screen in its three modes. In direct mode the user finds someone by name,
 * @username or number (or in the synced phone book) and a tap starts the chat. In group and channel
 * mode a title is typed, users are ticked, and "Создать" hands the title and the ticked users on.
 * The action rows, hint texts, list rows, key and content-type adapters are the pieces beside this
 * file; this file holds the screen, the list header they form, and the two rows they draw with.
 */
package com.lanletro.messenger.ui.newchat

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanletro.messenger.data.model.User
import com.lanletro.messenger.ui.components.Avatar
import com.lanletro.messenger.ui.theme.MsgColors
import com.lanletro.messenger.ui.theme.getMsgColors

/**
 * isGroupNaming with isChannel false is the group mode, isChannel the channel mode, neither the
 * direct mode. With nothing typed the list shows the phone-book matches (contacts), otherwise the
 * caller's searchResults for what onSearch last received.
 */
@Composable
fun NewChatScreen(
    searchResults: List<User>,
    isGroupNaming: Boolean,
    contacts: List<User>,
    contactsBusy: Boolean,
    onSearch: (String) -> Unit,
    onRefresh: () -> Unit,
    onOpenPeer: (User) -> Unit,
    onCreate: (title: String, users: List<User>) -> Unit,
    onBack: () -> Unit,
    isChannel: Boolean,
    onNewGroup: () -> Unit = {},
    onNewChannel: () -> Unit = {},
    onNewPrivate: () -> Unit = {},
) {
    val colors = getMsgColors()
    val context = LocalContext.current
    val channelMode = isChannel
    val groupMode = isGroupNaming && !isChannel
    val query = remember { mutableStateOf(TextFieldValue("")) }
    val numericMode = remember { mutableStateOf(false) }
    val showContacts = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf(emptySet<String>()) }
    val searchFocus = remember { FocusRequester() }
    var title by remember { mutableStateOf("") }
    // Every user shown so far, so members ticked in an earlier search still reach onCreate.
    val seen = remember { mutableMapOf<String, User>() }
    (contacts + searchResults).forEach { seen[it.id] = it }
    // Granted from the "Найти друзей из контактов" row: the phone book is read right away.
    val contactsPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) { showContacts.value = true; onRefresh() }
    }
    BackHandler(onBack = onBack)
    val typed = query.value.text.trim()
    val shown = if (typed.isEmpty()) contacts else searchResults

    Column(Modifier.fillMaxSize().background(colors.bg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = colors.textPrimary) }
            Text(
                if (channelMode) "Новый канал" else if (groupMode) "Новая группа" else "Новый чат",
                color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f),
            )
            if (groupMode || channelMode) TextButton(
                onClick = { onCreate(title.trim(), selected.value.mapNotNull { seen[it] }) },
                enabled = title.isNotBlank(),
            ) { Text("Создать", color = if (title.isNotBlank()) colors.accent else colors.textSecondary) }
        }
        if (groupMode || channelMode) {
            OutlinedTextField(
                value = title, onValueChange = { title = it },
                label = { Text(if (channelMode) "Название канала" else "Название группы") },
                singleLine = true, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            )
            Text("Выбрано: ${selected.value.size}", color = colors.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
        }
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it; onSearch(it.text.trim()) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).focusRequester(searchFocus),
            placeholder = { Text(if (numericMode.value) "Номер телефона" else "Имя, @username или номер") },
            leadingIcon = { Icon(Icons.Default.Search, null, tint = colors.textSecondary) },
            trailingIcon = {
                if (query.value.text.isNotEmpty()) IconButton(onClick = {
                    query.value = TextFieldValue(""); numericMode.value = false; onSearch("")
                }) { NewChatScreenClearIcon(colors) }
            },
            keyboardOptions = KeyboardOptions(keyboardType = if (numericMode.value) KeyboardType.Phone else KeyboardType.Text),
            singleLine = true,
            shape = RoundedCornerShape(24.dp),
        )
        if (contactsBusy) LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 16.dp), color = colors.accent)

        LazyColumn(Modifier.fillMaxSize()) {
            NewChatListContent(
                groupMode, channelMode, shown.size, colors, onNewGroup, null, onSearch, searchFocus, numericMode,
                query, onNewChannel, context, onRefresh, contactsPerm, showContacts,
            )(this)
            if (typed.isEmpty()) {
                items(
                    contacts.size,
                    key = NewChatContactKey({ "c_" + (it as User).id }, contacts),
                    contentType = NewChatContactContentType(NewChatContactNullType, contacts),
                ) { NewChatContactContent(contacts, groupMode, channelMode, onOpenPeer, selected)(this, it) }
                item(content = ComposableSingletonsNewChatScreen.contactsEndSpacer)
            } else {
                items(
                    searchResults.size,
                    key = NewChatRowKey({ "r_" + (it as User).id }, searchResults),
                    contentType = NewChatRowContentType(NewChatRowNullType, searchResults),
                ) { NewChatRowContent(searchResults, groupMode, channelMode, onOpenPeer, selected)(this, it) }
                item(content = ComposableSingletonsNewChatScreen.searchResultsEndSpacer)
            }
        }
    }
}

/**
 * Head of the new-chat list: the direct mode's action rows, the phone-book row, and, while no user
 * is listed (count is the number of listed users), the hint or the "nobody found" text.
 */
internal fun newChatListContent(
    groupMode: Boolean,
    channelMode: Boolean,
    count: Int,
    colors: MsgColors,
    onNewGroup: (() -> Unit)?,
    onNewContact: (() -> Unit)?,
    onQuery: (String) -> Unit,
    searchFocus: FocusRequester,
    numericMode: MutableState<Boolean>,
    query: MutableState<TextFieldValue>,
    onNewCommunity: (() -> Unit)?,
    context: Context,
    onFindContacts: () -> Unit,
    contactsPerm: ManagedActivityResultLauncher<String, Boolean>,
    showContacts: MutableState<Boolean>,
    scope: LazyListScope,
) {
    if (!groupMode && !channelMode) {
        scope.item(key = "__new_group") { NewChatScreenNewGroupRow(colors, onNewGroup) }
        scope.item(key = "__new_contact") { NewChatScreenNewContactRow(colors, onNewContact, onQuery, searchFocus, numericMode, query) }
        scope.item(key = "__new_community") { NewChatScreenNewCommunityRow(colors, onNewCommunity) }
    }
    scope.item(key = "__find_contacts") { NewChatScreenFindContactsRow(colors, context, onFindContacts, contactsPerm, showContacts) }
    if (count == 0) {
        val typed = query.value.text.trim()
        // Too short to search: the hint; long enough yet nobody came back: the empty text.
        val short = if (numericMode.value) typed.count(Char::isDigit) < 3 else typed.length < 2
        scope.item(key = "__hint") { if (short) NewChatHintText(colors, numericMode)(this) else NewChatEmptyText(colors)(this) }
    }
}

/** Runs the recompose scope current on [composer] again; the captured arguments stay as they were. */
@Suppress("UNUSED_PARAMETER")
@OptIn(InternalComposeApi::class)
internal fun newChatScreenRecompose(
    items: List<*>, expanded: Boolean, recent: List<*>, showEmpty: Boolean, onPick: Function1<*, *>,
    onDismiss: () -> Unit, onRemove: Function1<*, *>, itemContent: Function2<*, *, *>, onRefresh: () -> Unit,
    loading: Boolean, onLoadMore: () -> Unit, onClear: () -> Unit, onSettings: () -> Unit,
    flags: Int, mask: Int, changed: Int, composer: Composer, changedFlags: Int,
) {
    composer.recomposeScope?.invalidate()
}

/** An icon in a tinted circle and a label, both in [color]; a tap anywhere runs [onClick]. */
@Composable
internal fun ActionRow(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(40.dp).clip(CircleShape).background(color.copy(alpha = 0.12f)), contentAlignment = Alignment.Center) {
            Icon(icon, null, tint = color, modifier = Modifier.size(22.dp))
        }
        Spacer(Modifier.width(14.dp))
        Text(label, color = color, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A user with avatar, name and @username or phone; in selection mode a tick shows the choice. */
@Composable
internal fun UserRow(user: User, isSelected: Boolean, selectionMode: Boolean, onClick: () -> Unit) {
    val colors = getMsgColors()
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(user.avatarUrl, user.fullName ?: user.phone, 46.dp, user.isOnline, colors.online, colors.accent)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(user.fullName ?: user.phone ?: "Без имени", color = colors.textPrimary, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            (user.username?.takeIf { it.isNotBlank() }?.let { "@$it" } ?: user.phone)?.let {
                Text(it, color = colors.textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (selectionMode) Icon(
            if (isSelected) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
            if (isSelected) "Выбран" else "Не выбран",
            tint = if (isSelected) colors.accent else colors.textSecondary,
        )
    }
}
