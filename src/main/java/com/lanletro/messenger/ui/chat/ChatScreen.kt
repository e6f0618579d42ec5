/*
 * Renders one open chat: a header (back, peer or group, calls, chat menu), the pinned bar, the
 * message list over the chat's wallpaper, the reply/edit bar and the input row (attachments, text,
 * voice recording). ChatScreen owns only UI state (input text, reply/edit targets, the message
 * chosen for actions, playback, the photo viewer and its dialogs); every action goes back to the
 * caller through callbacks. The list's content is ChatContentLambda → chatContent, whose rows are
 * ChatMessageItem → MessageBubble.
 */
package com.lanletro.messenger.ui.chat

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.R
import com.lanletro.messenger.data.model.Chat
import com.lanletro.messenger.data.model.Message
import com.lanletro.messenger.data.remote.PinnedItem
import com.lanletro.messenger.service.VoicePlayer
import com.lanletro.messenger.ui.MessengerViewModel
import com.lanletro.messenger.ui.components.Avatar
import com.lanletro.messenger.ui.theme.MsgColors
import com.lanletro.messenger.ui.theme.msgColors
import com.lanletro.messenger.util.LocationHelper
import com.lanletro.messenger.util.TimeUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * pendingMessage is the id of a message to scroll to (a search hit); it is consumed once shown.
 * onSendVoiceFromText gets the typed text to be spoken into a voice message.
 */
@Composable
fun ChatScreen(
    chat: Chat,
    myId: String?,
    messages: List<Message>,
    isTyping: Boolean,
    onSend: (text: String, replyId: String?) -> Unit,
    onSendImage: (File) -> Unit,
    onSendVoice: (File) -> Unit,
    onSendVoiceFromText: (text: String) -> Unit,
    onSendFile: (file: File, mime: String, name: String, size: Long) -> Unit,
    onReact: (msgId: String, emoji: String) -> Unit,
    onDelete: (msgId: String, forAll: Boolean) -> Unit,
    onEdit: (msgId: String, text: String) -> Unit,
    onForward: (Message) -> Unit,
    onPin: (Message) -> Unit,
    pins: List<PinnedItem>,
    onUnpin: (msgId: String) -> Unit,
    onUnpinAll: () -> Unit,
    isE2ee: Boolean,
    safetyNumber: String?,
    onTyping: (Boolean) -> Unit,
    onPickFile: () -> Unit,
    isRecording: Boolean,
    getRecordingMs: () -> Long,
    onRecordStart: () -> Unit,
    onRecordEnd: (send: Boolean) -> Unit,
    onRecordCancel: () -> Unit,
    onHeaderClick: () -> Unit,
    muted: Boolean,
    onMuteChat: () -> Unit,
    onOpenChatTheme: () -> Unit,
    onClearHistory: () -> Unit,
    loadingOlder: Boolean,
    hasMore: Boolean,
    onLoadOlder: () -> Unit,
    onVoiceCall: (peerId: String, name: String, avatarUrl: String?) -> Unit,
    onVideoCall: (peerId: String, name: String, avatarUrl: String?) -> Unit,
    pendingMessage: String? = null,
    consumePendingMessage: () -> Unit = {},
    onBack: () -> Unit,
    onShareLocation: () -> Unit = {},
) {
    val colors = msgColors
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The view model is used only to save a message to favourites from the action dialog.
    val vm: MessengerViewModel = viewModel()
    val listState = rememberLazyListState()
    // One VoicePlayer per ChatScreen composition, released in onDispose when the screen leaves
    // composition. Every message row shares it, together with the
    // playingId/playPos/playDur/playPaused states passed down through chatContent.
    val player = remember { VoicePlayer() }
    DisposableEffect(player) { onDispose { player.release() } }
    val playingId = remember { mutableStateOf<String?>(null) }
    val playPos = remember { mutableStateOf(0) }
    val playDur = remember { mutableStateOf(0) }
    val playPaused = remember { mutableStateOf(false) }
    // highlightId marks a single message for a short highlight. The effect further down clears it
    // after 2.5 s.
    val highlightId = remember { mutableStateOf<String?>(null) }
    val replyTo = remember { mutableStateOf<Message?>(null) }
    val actionFor = remember { mutableStateOf<Message?>(null) }
    val errToast = remember { mutableStateOf<String?>(null) }
    val viewerMsg = remember { mutableStateOf<Message?>(null) }
    var editing by remember { mutableStateOf<Message?>(null) }
    var deleteFor by remember { mutableStateOf<Message?>(null) }
    // The input text is keyed on chat.id, so opening another chat in the same composition starts
    // with an empty field.
    var text by remember(chat.id) { mutableStateOf("") }
    var showMenu by remember { mutableStateOf(false) }
    var showAttach by remember { mutableStateOf(false) }
    var showPins by remember { mutableStateOf(false) }
    var showSafety by remember { mutableStateOf(false) }
    val myUserId = myId.orEmpty()
    val name = chat.displayName(myId)
    // Read on every recomposition: the key may reach the cache after the chat opened.
    val peerKey = AppContainer.repository.peerKeyFor(chat)
    // Wallpaper and bubble colour saved for this chat (or for all chats) in the current theme.
    val prefs = remember { AppContainer.prefs() }
    // bubbleKey is null when no prefs are available. It is passed to every bubble row.
    val bubbleKey = prefs?.effectiveBubbleStyle(chat.id, colors.isDark)
    // Items above the first message: the older-page spinner and the encryption notice.
    val headerCount = (if (loadingOlder) 1 else 0) + (if (isE2ee) 1 else 0)
    // produceState starts from the raw pins and, whenever pins or chat change, replaces them with
    // copies whose text has gone through DecryptChatText(chat). Pins with null text pass through
    // unchanged. The pinned bar and the pins dialog use this list.
    val shownPins by produceState(pins, pins, chat) {
        value = pins.map { p -> p.text?.let { p.copy(text = DecryptChatText(chat)(it)) } ?: p }
    }

    // Back always leaves the chat through onBack, whatever reply, edit or recording state is
    // active.
    BackHandler(onBack = onBack)
    // A cancelled picker (null uri) does nothing. Otherwise the image is copied into a new
    // time-named file in cacheDir on the IO dispatcher. Any failure, including a null stream
    // hitting !!, is caught by runCatching and ends as an error toast instead of a crash.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            val f = withContext(Dispatchers.IO) {
                runCatching {
                    File(ctx.cacheDir, "photo_${System.currentTimeMillis()}.jpg").also { out ->
                        ctx.contentResolver.openInputStream(uri)!!.use { ins -> out.outputStream().use { ins.copyTo(it) } }
                    }
                }.getOrNull()
            }
            if (f != null) onSendImage(f) else errToast.value = "Не удалось прочитать фото"
        }
    }
    // Recording starts only once the permission is granted; a denial does nothing.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) onRecordStart()
    }
    // Either permission is enough: if any requested entry is granted, onShareLocation runs.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        if (res.values.any { it }) onShareLocation()
    }

    // New last message (or the first page): scroll to the bottom, unless a search hit is pending.
    var settled by remember(chat.id) { mutableStateOf(false) }
    // Keyed on the last message id, so it runs when a message is appended or the first page
    // arrives, but not when older pages are prepended. The target index skips headerCount items:
    // with the spinner and the notice showing and 30 messages, it is 2 + 30 - 1 = 31.
    LaunchedEffect(messages.lastOrNull()?.id) {
        if (messages.isNotEmpty() && pendingMessage == null) listState.scrollToItem(headerCount + messages.size - 1)
        // settled turns true only after a non-empty list has been handled. It gates older-page
        // loading, so the list's initial position at index 0 does not count as reaching the top.
        if (messages.isNotEmpty()) settled = true
    }
    // A message picked from search: shown and highlighted once it is loaded.
    LaunchedEffect(pendingMessage, messages.size) {
        // The effect reruns whenever messages grow, so a search hit in an older page is found once
        // that page arrives. Until then idx is -1 and nothing happens.
        val idx = messages.indexOfFirst { it.id == pendingMessage }
        if (idx >= 0) {
            highlightId.value = pendingMessage
            listState.scrollToItem(headerCount + idx)
            // The hit is consumed only after the scroll. Once the caller clears pendingMessage,
            // new last messages scroll to the bottom again.
            consumePendingMessage()
        }
    }
    LaunchedEffect(highlightId.value) {
        // A new highlightId restarts this effect and cancels the earlier delay, so the latest
        // highlight always gets the full 2.5 s.
        if (highlightId.value != null) { delay(2500); highlightId.value = null }
    }
    // Scrolled to the top (once the first page is shown at the bottom): the next older page.
    val atTop by remember { derivedStateOf { listState.firstVisibleItemIndex == 0 } }
    // atTop comes from derivedStateOf, so it changes only when index 0 is entered or left.
    // loadingOlder is also a key, so when a page finishes while the list still sits at the top,
    // the effect reruns and asks for the next page. This repeats until hasMore is false or the
    // user scrolls down.
    LaunchedEffect(atTop, hasMore, loadingOlder, settled) {
        if (atTop && settled && hasMore && !loadingOlder && messages.isNotEmpty()) onLoadOlder()
    }
    // Typing stops three seconds after the last keystroke.
    LaunchedEffect(text) {
        // Blank text reports nothing here. Stopping on send is reported by send().
        if (text.isBlank()) return@LaunchedEffect
        // Each change of text cancels the running effect during its delay and starts a new one.
        // onTyping(true) is therefore sent on every change, and onTyping(false) only after 3 s
        // without one.
        onTyping(true)
        delay(3000)
        onTyping(false)
    }
    LaunchedEffect(errToast.value) {
        // The message is cleared right after it is shown, so setting the same text again later
        // produces a new toast.
        errToast.value?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show(); errToast.value = null }
    }

    // goTo only scrolls within the loaded messages. A target in a page not yet loaded gets a toast
    // and does not trigger loading.
    fun goTo(id: String) {
        val idx = messages.indexOfFirst { it.id == id }
        if (idx < 0) { errToast.value = "Сообщение ещё не загружено"; return }
        highlightId.value = id
        // The scroll is offset by headerCount, like every other index into this list.
        scope.launch(block = ScrollToItem(listState, headerCount + idx))
    }

    fun send() {
        // The text is sent trimmed. Whitespace-only input is ignored and stays in the field.
        val t = text.trim()
        if (t.isEmpty()) return
        val e = editing
        // Editing takes precedence: while a message is being edited, any reply target is not sent.
        if (e != null) onEdit(e.id, t) else onSend(t, replyTo.value?.id)
        // The field, the edit target and the reply target are all reset, and typing is reported as
        // stopped.
        text = ""
        editing = null
        replyTo.value = null
        onTyping(false)
    }

    Box(Modifier.fillMaxSize().background(colors.bg)) {
        // imePadding lifts the whole column above the keyboard, so the input row stays visible
        // while typing.
        Column(Modifier.fillMaxSize().statusBarsPadding().imePadding()) {
            // Шапка: назад, собеседник или группа, звонки, меню чата
            Row(
                Modifier.fillMaxWidth().background(colors.surface).padding(horizontal = 4.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) { backIcon(this@Row) }
                Row(
                    Modifier.weight(1f).clickable(onClick = onHeaderClick),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(chat.peerAvatar(myId), name, 40.dp, isOnline = chat.peerOnline())
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(name, color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The first match wins: typing, then the saved chat (no subtitle), then
                        // group or channel, then online, then last-seen time.
                        val subtitle = when {
                            isTyping -> "печатает…"
                            chat.isSavedChat -> ""
                            chat.type != "direct" -> if (chat.type == "channel") "канал" else "группа"
                            chat.peerOnline() -> "в сети"
                            else -> TimeUtils.lastSeenLabel(chat.peerLastSeen())
                        }
                        if (subtitle.isNotEmpty()) Text(subtitle, color = if (isTyping) colors.accent else colors.textSecondary, fontSize = 12.sp)
                    }
                }
                // The call buttons use only the first peer and appear only in direct chats that
                // are not the saved chat.
                val peer = chat.peers.firstOrNull()
                if (chat.type == "direct" && !chat.isSavedChat && peer != null) {
                    IconButton(onClick = { onVoiceCall(peer.id, name, chat.peerAvatar(myId)) }) {
                        Icon(Icons.Default.Call, "Аудиозвонок", tint = colors.accent)
                    }
                    IconButton(onClick = { onVideoCall(peer.id, name, chat.peerAvatar(myId)) }) {
                        Icon(Icons.Default.Videocam, "Видеозвонок", tint = colors.accent)
                    }
                }
                Box {
                    IconButton(onClick = { showMenu = true }) { Icon(Icons.Default.MoreVert, "Меню чата", tint = colors.textSecondary) }
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        // This item depends on the raw pins, not the decrypted shownPins.
                        if (pins.isNotEmpty()) {
                            DropdownMenuItem(text = { Text("Закреплённые сообщения") }, onClick = { showMenu = false; showPins = true })
                        }
                        DropdownMenuItem(
                            text = { Text(if (muted) "Включить уведомления" else "Отключить уведомления") },
                            onClick = { showMenu = false; onMuteChat() },
                        )
                        // The dialog further down checks safetyNumber again, so it can never show
                        // a null code.
                        if (safetyNumber != null) {
                            DropdownMenuItem(text = { Text("Код безопасности") }, onClick = { showMenu = false; showSafety = true })
                        }
                        DropdownMenuItem(text = { Text("Тема и обои") }, onClick = { showMenu = false; onOpenChatTheme() })
                        DropdownMenuItem(text = { Text("Очистить историю") }, onClick = { showMenu = false; onClearHistory() })
                    }
                }
            }

            // Закреплённое сообщение (новейшее, список приходит от новых к старым): нажатие открывает список закреплённых
            shownPins.firstOrNull()?.let { top ->
                Row(
                    Modifier.fillMaxWidth().background(colors.surfaceAlt).clickable { showPins = true }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.PushPin, null, tint = colors.accent, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(
                        pinPreview(top),
                        color = colors.textPrimary,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // The count appears only when more than one message is pinned.
                    if (shownPins.size > 1) Text("${shownPins.size}", color = colors.textSecondary, fontSize = 12.sp)
                }
            }

            // Лента сообщений поверх обоев чата
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The wallpaper sits under the list and is drawn only when prefs are available.
                if (prefs != null) ChatWallpaperBackdrop(chat.id, prefs, colors.isDark)
                // The rows receive the MutableState holders themselves, so a row can set
                // actionFor, replyTo, viewerMsg, errToast, highlightId or the playback states, and
                // this screen reacts to the change.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(vertical = 8.dp),
                    content = ChatContentLambda(
                        isE2ee, chat, loadingOlder, messages, colors, myUserId, bubbleKey, onReact, player, scope,
                        ctx, peerKey, actionFor, playPaused, playPos, viewerMsg, replyTo, errToast, playingId,
                        playDur, highlightId,
                    ),
                )
            }

            // Ответ или редактирование над полем ввода
            val target = editing ?: replyTo.value
            // The bar is hidden while recording, but the edit and reply targets are kept for
            // afterwards.
            if (target != null && !isRecording) {
                Row(
                    Modifier.fillMaxWidth().background(colors.surfaceAlt).padding(start = 14.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (editing != null) Icon(Icons.Default.Edit, null, tint = colors.accent, modifier = Modifier.size(18.dp)) else replyIcon()
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        // Replies to your own messages show "Вы". Others show senderName, falling
                        // back to the chat's display name when it is null.
                        Text(
                            if (editing != null) "Редактирование" else "Ответ: ${if (target.senderId == myUserId) "Вы" else target.senderName ?: name}",
                            color = colors.accent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(messagePreview(target), color = colors.textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Only a cancelled edit clears the field. Cancelling a reply keeps what was
                    // typed.
                    IconButton(onClick = { if (editing != null) text = ""; editing = null; replyTo.value = null }) {
                        Icon(Icons.Default.Close, "Отменить", tint = colors.textSecondary)
                    }
                }
            }

            if (isRecording) {
                // Идёт запись голосового
                var ms by remember { mutableStateOf(0L) }
                // getRecordingMs is polled every 200 ms while the recording row is composed. When
                // isRecording turns false the row leaves composition and the loop is cancelled. ms
                // is remembered inside this branch, so it starts from 0 for each recording.
                LaunchedEffect(Unit) { while (true) { ms = getRecordingMs(); delay(200) } }
                Row(
                    Modifier.fillMaxWidth().background(colors.surface).padding(horizontal = 14.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.Mic, null, tint = colors.danger)
                    Spacer(Modifier.width(8.dp))
                    // Milliseconds become whole seconds before formatting: 75400 ms becomes 75 s
                    // and shows as "1:15".
                    Text("Запись ${mmss((ms / 1000).toInt())}", color = colors.textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = onRecordCancel) { Text("Отменить", color = colors.textSecondary) }
                    IconButton(onClick = { onRecordEnd(true) }) {
                        Icon(Icons.AutoMirrored.Filled.Send, "Отправить голосовое", tint = colors.accent)
                    }
                }
            } else {
                Row(
                    Modifier.fillMaxWidth().background(colors.surface).padding(horizontal = 4.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box {
                        IconButton(onClick = { showAttach = true }) {
                            Icon(Icons.Default.AttachFile, "Вложение", tint = colors.textSecondary)
                        }
                        DropdownMenu(expanded = showAttach, onDismissRequest = { showAttach = false }) {
                            // The picker is limited to image MIME types; its result is handled by
                            // pickImage above.
                            DropdownMenuItem(text = { Text("Фото") }, onClick = { showAttach = false; pickImage.launch("image/*") })
                            DropdownMenuItem(text = { Text("Файл") }, onClick = { showAttach = false; onPickFile() })
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.share_location)) },
                                onClick = {
                                    showAttach = false
                                    if (LocationHelper.hasPermission(ctx)) onShareLocation()
                                    else locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                                },
                            )
                            // Offered only when there is text. It sends the trimmed text and
                            // clears the field, without touching the edit or reply target.
                            if (text.isNotBlank()) {
                                DropdownMenuItem(
                                    text = { Text("Озвучить текст") },
                                    onClick = { showAttach = false; onSendVoiceFromText(text.trim()); text = "" },
                                )
                            }
                        }
                    }
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it },
                        placeholder = { Text("Сообщение", fontSize = 14.sp) },
                        maxLines = 5,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(22.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = colors.bg,
                            unfocusedContainerColor = colors.bg,
                            focusedBorderColor = colors.accent,
                            unfocusedBorderColor = colors.border,
                        ),
                    )
                    // The mic is shown only when the field is blank and nothing is being edited.
                    // While editing with a blank field the send button shows, and send() ignores
                    // empty text.
                    if (text.isBlank() && editing == null) {
                        IconButton(onClick = {
                            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) onRecordStart()
                            else micPermission.launch(Manifest.permission.RECORD_AUDIO)
                        }) {
                            Icon(Icons.Default.Mic, "Записать голосовое", tint = colors.accent)
                        }
                    } else {
                        IconButton(onClick = { send() }) {
                            Icon(Icons.AutoMirrored.Filled.Send, "Отправить", tint = colors.accent)
                        }
                    }
                }
            }
        }
    }

    // Действия с сообщением (долгое нажатие на сообщение)
    actionFor.value?.let { m ->
        val close = { actionFor.value = null }
        // Whether a message is pinned is decided by matching its id against the raw pins.
        val pinned = pins.any { it.id == m.id }
        Dialog(onDismissRequest = close) {
            Surface(shape = RoundedCornerShape(20.dp), color = colors.surface) {
                Column(Modifier.padding(vertical = 8.dp)) {
                    // Choosing reply clears editing, and choosing edit clears replyTo, so the two
                    // targets are never set at the same time.
                    ActionRow("Ответить", colors, replyIcon) { editing = null; replyTo.value = m; close() }
                    ActionRow("Переслать", colors, forwardIcon) { onForward(m); close() }
                    // Sharing is offered only for text and location messages. A location is shared
                    // as a maps link built from its latitude and longitude.
                    if (m.type == "text" || m.isLocation) {
                        ActionRow("Поделиться", colors, shareIcon) {
                            val body = if (m.isLocation) "https://maps.google.com/?q=${m.latitude},${m.longitude}" else m.text.orEmpty()
                            ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, body), "Поделиться"))
                            close()
                        }
                    }
                    ActionRow(if (pinned) "Открепить" else "Закрепить", colors, { Icon(Icons.Default.PushPin, null) }) {
                        if (pinned) onUnpin(m.id) else onPin(m)
                        close()
                    }
                    // Editing is offered only for your own text messages. The current text is
                    // loaded into the input field.
                    if (m.senderId == myUserId && m.type == "text") {
                        ActionRow("Изменить", colors, { Icon(Icons.Default.Edit, null) }) {
                            replyTo.value = null; editing = m; text = m.text.orEmpty(); close()
                        }
                    }
                    Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // saveMessage runs on the screen's scope, and the dialog closes at once
                        // without waiting for it.
                        TextButton(onClick = { scope.launch { vm.saveMessage(m, chat) }; close() }) {
                            bookmarkIcon()
                            Spacer(Modifier.width(6.dp))
                            saveToFavoritesLabel(this)
                        }
                        TextButton(onClick = { deleteFor = m; close() }) { deleteLabel(this) }
                        TextButton(onClick = close) { cancelLabel(this) }
                    }
                }
            }
        }
    }

    // Deleting for yourself is always offered; deleting for everyone only for your own messages.
    deleteFor?.let { m ->
        AlertDialog(
            onDismissRequest = { deleteFor = null },
            title = deleteDialogTitle,
            text = deleteDialogText,
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    Button(
                        onClick = { onDelete(m.id, false); deleteFor = null },
                        colors = ButtonDefaults.buttonColors(containerColor = colors.danger),
                    ) { deleteConfirmLabel(this) }
                    if (m.senderId == myUserId) {
                        TextButton(onClick = { onDelete(m.id, true); deleteFor = null }) {
                            Text("Удалить у всех", color = colors.danger)
                        }
                    }
                    // Отмена в том же столбце: отдельная dismissButton ложилась поверх «Удалить у всех»
                    TextButton(onClick = { deleteFor = null }) { DeleteConfirmCancelLabel(colors)(this) }
                }
            },
        )
    }

    // The dialog lists shownPins, the decrypted texts. Going to a pin closes the dialog first,
    // then scrolls.
    if (showPins) {
        Dialog(onDismissRequest = { showPins = false }) {
            Surface(shape = RoundedCornerShape(20.dp), color = colors.surface) {
                PinnedMessagesContent(
                    pins = shownPins,
                    colors = colors,
                    chat = chat,
                    onGoTo = { id -> showPins = false; goTo(id) },
                    myUserId = myUserId,
                    onUnpin = onUnpin,
                    onDismiss = { showPins = false },
                    onUnpinAll = { onUnpinAll(); showPins = false },
                )
            }
        }
    }

    // Both conditions are needed: the flag is set from the menu, and the code may become null
    // while the flag is still set.
    if (showSafety && safetyNumber != null) {
        AlertDialog(
            onDismissRequest = { showSafety = false },
            title = { Text("Код безопасности") },
            text = {
                Text("$safetyNumber\n\nСравните код с собеседником: если он совпадает, переписка защищена сквозным шифрованием.")
            },
            confirmButton = { TextButton(onClick = { showSafety = false }) { Text("Закрыть") } },
        )
    }

    // Фото на весь экран: масштаб щипком, сдвиг при увеличении
    viewerMsg.value?.let { m ->
        Dialog(onDismissRequest = { viewerMsg.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // file and failed are keyed on the message id, so opening a different photo starts a
            // fresh load.
            var file by remember(m.id) { mutableStateOf<File?>(null) }
            var failed by remember(m.id) { mutableStateOf(false) }
            LaunchedEffect(m.id) {
                // The image is fetched on the IO dispatcher using its URL, the message text and
                // the peer key, or an empty key when there is none. A missing mediaUrl or a null
                // result sets failed.
                file = withContext(Dispatchers.IO) {
                    m.mediaUrl?.let { fetchFullScreenImage(ctx, it, m.text.orEmpty(), peerKey.orEmpty()) }
                }
                failed = file == null
            }
            // Zoom starts at 1 and offset at zero. detectImageZoom updates them, and graphicsLayer
            // applies them when drawing.
            val zoom = remember { mutableStateOf(1f) }
            val offset = remember { mutableStateOf(Offset.Zero) }
            Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
                val f = file
                // First match wins: the loaded image, then the error text, otherwise a spinner
                // while loading.
                when {
                    f != null -> AsyncImage(
                        model = f,
                        contentDescription = "Фото",
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxSize()
                            .pointerInput(Unit) { detectImageZoom(zoom, offset) }
                            .graphicsLayer {
                                scaleX = zoom.value
                                scaleY = zoom.value
                                translationX = offset.value.x
                                translationY = offset.value.y
                            },
                    )
                    failed -> Text("Не удалось загрузить фото", color = Color.White)
                    else -> CircularProgressIndicator()
                }
                // statusBarsPadding keeps the close button below the status bar, since the dialog
                // uses the full screen width.
                IconButton(onClick = { viewerMsg.value = null }, modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding()) {
                    Icon(Icons.Default.Close, "Закрыть", tint = Color.White)
                }
            }
        }
    }
}

/** One entry of the message action dialog: an icon and a label. */
@Composable
private fun ActionRow(label: String, colors: MsgColors, icon: @Composable () -> Unit, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row takes the tap.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) { icon() }
        Spacer(Modifier.width(14.dp))
        Text(label, color = colors.textPrimary, fontSize = 15.sp)
    }
}

/**
 * The message list's content: the older-page spinner, the end-to-end encryption notice, then one
 * ChatMessageItem row per message (keyed by message id).
 */
internal fun chatContent(
    isE2ee: Boolean,
    chat: Chat,
    loadingOlder: Boolean,
    messages: List<Message>,
    colors: MsgColors,
    myUserId: String,
    bubbleKey: String?,
    onReact: (String, String) -> Unit,
    player: VoicePlayer,
    scope: CoroutineScope,
    context: Context,
    peerKey: String?,
    actionFor: MutableState<Message?>,
    playPaused: MutableState<Boolean>,
    playPos: MutableState<Int>,
    viewerMsg: MutableState<Message?>,
    replyTo: MutableState<Message?>,
    errToast: MutableState<String?>,
    playingId: MutableState<String?>,
    playDur: MutableState<Int>,
    highlightId: MutableState<String?>,
    list: LazyListScope,
) {
    // The spinner and the notice come before any message, which is the headerCount offset
    // ChatScreen adds to message indices. Their presence must match that count.
    if (loadingOlder) list.item(key = "__older__") { olderPageSpinner() }
    if (isE2ee) list.item(key = "__e2ee__") { EncryptionNotice(colors) }
    // One ChatMessageItem is built per call and shared by all rows; each row calls it with its
    // item scope and index.
    val row = ChatMessageItem(
        messages, myUserId, bubbleKey, colors, chat, onReact, player, scope, context, peerKey,
        playingId, playPos, playDur, playPaused, highlightId, replyTo, actionFor, errToast, viewerMsg,
    )
    // Rows are keyed by message id, so existing rows keep their state when an older page is
    // prepended.
    list.items(
        count = messages.size,
        key = ItemKeyAt({ (it as Message).id }, messages),
        contentType = ItemContentTypeAt(NullContentType, messages),
    ) { index -> row(this, index) }
}

/** A one-line preview of a message for the reply bar. */
internal fun messagePreview(m: Message): String = when (m.type) {
    "image" -> "📷 Фото"
    "voice" -> "🎤 Голосовое"
    "location" -> "📍 Геопозиция"
    "file" -> "📎 " + ((m.mediaMeta as? Map<*, *>)?.get("name") as? String ?: "Файл")
    else -> m.text.orEmpty()
}

/** A one-line preview of a pinned message. */
internal fun pinPreview(p: PinnedItem): String = when (p.type) {
    "image" -> "📷 Фото"
    "voice" -> "🎤 Голосовое"
    "location" -> "📍 Геопозиция"
    "file" -> "📎 Файл"
    else -> p.text?.takeIf { it.isNotBlank() } ?: "Закреплённое сообщение"
}

/**
 * Minutes are not capped at 59: 125 gives "2:05" and 3725 gives "62:05".
 */
internal fun mmss(sec: Int): String = "%d:%02d".format(sec / 60, sec % 60)
