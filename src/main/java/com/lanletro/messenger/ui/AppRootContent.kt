/*
 * Renders the messenger's main content area by switching on the current `Route` and wiring each
 * screen's callbacks to `MessengerViewModel` calls, activity helpers and shared mutable state.
 * `routeState` is the navigation state: every callback moves between screens by assigning to it.
 * Reading it during composition makes a change recompose this content into the new branch.
 * `activeChat`, `activeChatId`, `peerProfileId` and `peerProfileReturn` carry the context that the
 * `CHAT`, `GROUP_INFO`, `CHAT_THEME` and `PEER_PROFILE` branches need. When that context is
 * missing, these branches show a spinner, show nothing or redirect. Chat-opening flows call
 * `vm.openChat` with the id first and only then set the route to `CHAT`.
 */
package com.lanletro.messenger.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.lanletro.messenger.data.model.CallLogEntry
import com.lanletro.messenger.data.model.Chat
import com.lanletro.messenger.data.model.Message
import com.lanletro.messenger.data.model.User
import com.lanletro.messenger.data.remote.PinnedItem
import com.lanletro.messenger.ui.call.startVoipCall
import com.lanletro.messenger.ui.calls.CallsScreen
import com.lanletro.messenger.ui.chat.ChatScreen
import com.lanletro.messenger.ui.chat.ChatThemeScreen
import com.lanletro.messenger.ui.chats.ChatsScreen
import com.lanletro.messenger.ui.contacts.ContactsScreen
import com.lanletro.messenger.ui.newchat.NewChatScreen
import com.lanletro.messenger.ui.profile.GroupInfoScreen
import com.lanletro.messenger.ui.profile.PeerProfileScreen
import com.lanletro.messenger.ui.profile.ProfileScreen
import com.lanletro.messenger.ui.theme.LocalMsgColors
import com.lanletro.messenger.ui.theme.MsgColors
import com.lanletro.messenger.util.PhoneUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A composable function object that the activity hands over as content taking `PaddingValues`. It
 * holds `State` handles instead of plain values, so reads inside `invoke` subscribe the
 * composition to them. The exception is `activeChat`, which is a plain value fixed when the object
 * is built. `activity` and `ctx` have the same type: `ctx` serves as the Android context and as
 * the receiver of the TTS-voice and avatar helpers.
 */
internal class AppRootContent(
    private val activity: MainActivity,
    private val vm: MessengerViewModel,
    private val contacts: State<List<User>>,
    private val ctx: MainActivity,
    private val colors: MsgColors,
    private val scope: CoroutineScope,
    private val activeChat: Chat?,
    private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val themeMode: String,
    private val onThemeChange: (String) -> Unit,
    private val routeState: MutableState<Route>,
    private val chats: State<List<Chat>>,
    private val callLog: MutableState<List<CallLogEntry>>,
    private val searchResults: State<List<User>>,
    private val contactsBusy: State<Boolean>,
    private val messages: State<List<Message>>,
    private val typingId: State<String?>,
    private val pins: State<List<PinnedItem>>,
    private val isRecording: MutableState<Boolean>,
    private val loadingOlder: State<Boolean>,
    private val hasMoreOlder: State<Boolean>,
    private val pendingMessage: State<Pair<String, String>?>,
    private val forwardMessage: MutableState<Message?>,
    private val peerProfileReturn: MutableState<Route>,
    private val peerProfileId: MutableState<String?>,
    private val clearHistoryFor: MutableState<String?>,
    private val activeChatId: State<String?>,
    private val meState: State<User?>,
    private val busy: State<Boolean>,
    private val e2eeActive: State<Boolean>,
    private val keyFingerprint: State<String?>,
    private val updateMessage: State<String?>,
    private val peerProfileState: State<User?>,
    private val groupMembers: State<List<User>>,
) : @Composable (PaddingValues) -> Unit {

    // Called once per composition with the scaffold padding, which the body does not use. Exactly
    // one `when` branch is composed for the current route.
    @Composable
    override fun invoke(padding: PaddingValues) {
        // The route is read once into a local, so the back handler and the `when` below agree on
        // the same value within one composition.
        val currentRoute = routeState.value
        // Enabled only on the four top-level routes, where back closes the app. On every other
        // route this handler is disabled, so the back press goes to any handler the screen
        // installs or to the dispatcher's default.
        BackHandler(
            enabled = currentRoute == Route.CHATS ||
                currentRoute == Route.CALLS ||
                currentRoute == Route.CONTACTS ||
                currentRoute == Route.PROFILE,
        ) {
            // Finishes the whole activity rather than moving to another route.
            activity.finish()
        }

        // Each branch builds one screen from the current state values. Sub-screens return by
        // assigning a fixed route, or the route stored in `peerProfileReturn`.
        when (currentRoute) {
            // The chat list. `onNewChat` clears contacts and runs an empty search before switching
            // to `NEW_DIRECT`, so the picker does not open with results left over from an earlier
            // search. Opening a search hit uses `openChatAtMessage`, so the chat is positioned at
            // that message rather than at the latest one.
            Route.CHATS -> ChatsScreen(
                chats = chats.value,
                currentUserId = vm.repo.prefs.userId,
                onOpenChat = { chat ->
                    vm.openChat(chat.id)
                    routeState.value =                     Route.CHAT
                },
                onOpenSaved = {
                    vm.openSavedChat { id ->
                        vm.openChat(id)
                        // The route changes only inside the callback, after the view model has
                        // supplied the saved chat's id and the chat has been opened.
                        routeState.value = Route.CHAT
                    }
                },
                onNewChat = {
                    vm.clearContacts()
                    vm.searchUsers("")
                    routeState.value = Route.NEW_DIRECT
                },
                onOpenProfile = {
                    routeState.value =                     Route.PROFILE
                },
                onTogglePin = { vm.togglePin(it) },
                onToggleMute = { vm.toggleMute(it) },
                onDeleteChat = { vm.deleteChat(it.id) },
                onPickUser = { user ->
                    vm.startDirectChat(user.id) { id ->
                        vm.openChat(id)
                        // Same pattern as the saved chat: the direct chat is found or created
                        // first, and the route changes only once its id is known.
                        routeState.value = Route.CHAT
                    }
                },
                onSearchPicked = { chatId, messageId ->
                    vm.openChatAtMessage(chatId, messageId)
                    routeState.value = Route.CHAT
                },
                onRefresh = { vm.refreshChats() },
                searchPeople = { q -> PeopleSearch(vm)(q) },
                onBack = { activity.finish() },
            )

            // Before starting a call, the call log is reloaded from prefs into `callLog`. The peer
            // is looked up in `contacts`. If there is no match, the name becomes "" and the avatar
            // null. `isVideo` is true only when `type` equals "video": for example, "voice" gives
            // false.
            Route.CALLS -> CallsScreen(
                entries = callLog.value,
                contacts = contacts.value,
                onPlaceCall = { peerId, type ->
                    val peer = contacts.value.find { it.id == peerId }
                    callLog.value = vm.repo.prefs.callLog()
                    activity.startVoipCall(ctx, peerId, peer?.fullName ?: "", peer?.avatarUrl, isVideo = type == "video")
                },
                onPlaceVideoCall = { peerId, type ->
                    val peer = contacts.value.find { it.id == peerId }
                    callLog.value = vm.repo.prefs.callLog()
                    activity.startVoipCall(ctx, peerId, peer?.fullName ?: "", peer?.avatarUrl, isVideo = type == "video")
                },
                onExit = { activity.finish() },
                colors = colors,
            )

            // The refresh action launches the activity's contact sync in `scope`, so the
            // suspending sync runs outside composition. Voice calls placed from here are always
            // audio-only.
            Route.CONTACTS -> ContactsScreen(
                contacts = contacts.value,
                searchResults = searchResults.value,
                isLoading = contactsBusy.value,
                onQuery = vm::searchUsers,
                onFindContacts = { scope.launch { activity.syncContacts(vm) } },
                onStartChat = { user ->
                    vm.startDirectChat(user.id) { id ->
                        vm.openChat(id)
                        // Reached only after `startDirectChat` reports the chat id, and after
                        // `openChat` has been given that id.
                        routeState.value = Route.CHAT
                    }
                },
                onCall = { user ->
                    activity.startVoipCall(ctx, user.id, user.fullName ?: "", user.avatarUrl, isVideo = false)
                },
                onBack = { activity.finish() },
                colors = colors,
            )

            // Three outcomes: the full chat screen when `activeChat` is set, a redirect to `CHATS`
            // when no chat id is selected, or a spinner while an id is selected but its `Chat` is
            // still null.
            Route.CHAT -> {
                // `activeChat` is a construction-time value, so this branch changes outcome only
                // when the activity builds a new `AppRootContent` with a different chat.
                if (activeChat != null) {
                    // The chat is copied into a local so every callback below captures the same
                    // non-null chat.
                    val chat = activeChat
                    // Keyed on the chat id, so messages load once when the chat appears and again
                    // only if the id changes. Recomposition for the same chat does not relaunch
                    // it.
                    LaunchedEffect(chat.id) { vm.loadMessages(chat.id) }
                    // Every action is scoped to `chat.id`. E2EE status and the safety number are
                    // computed only for chats of type "direct", and are false and null otherwise.
                    // A pending message is passed only when its chat id matches this chat: a pair
                    // for another chat gives null. Forwarding just stores the message in
                    // `forwardMessage` for other code to act on.
                    ChatScreen(
                        chat = chat,
                        myId = vm.repo.prefs.userId,
                        messages = messages.value,
                        isTyping = typingId.value != null,
                        onSend = { text, replyId -> vm.sendText(chat.id, text, replyId) },
                        onSendImage = { file -> vm.sendImage(chat.id, file) },
                        onSendVoice = { file -> vm.sendVoice(chat.id, file) },
                        onSendVoiceFromText = { text ->
                            scope.launch {
                                // Voice generated from text is sent through an activity suspend
                                // helper, so it runs in `scope` and not in the click handler.
                                ctx.sendVoiceFromTts(vm, chat, text)
                            }
                        },
                        onSendFile = { file, mime, name, size -> vm.sendFile(chat.id, file, mime, name, size) },
                        onReact = { msgId, emoji -> vm.react(chat.id, msgId, emoji) },
                        onDelete = { msgId, forAll -> vm.deleteMessage(chat.id, msgId, forAll) },
                        onEdit = { msgId, text -> vm.editMessage(chat.id, msgId, text) },
                        onForward = { msg -> forwardMessage.value = msg },
                        onPin = { msg -> vm.pinChatMessage(chat.id, msg.id) },
                        onUnpin = { msgId -> vm.unpinChatMessage(chat.id, msgId) },
                        onUnpinAll = { vm.unpinAllChatMessages(chat.id) },
                        onTyping = { typing -> vm.notifyTyping(chat.id, typing) },
                        pins = pins.value,
                        onPickFile = { filePicker.launch(arrayOf("*/*")) },
                        getRecordingMs = { activity.recorder.elapsedMs() },
                        isE2ee = chat.type == "direct" && vm.isChatE2ee(chat),
                        safetyNumber = if (chat.type == "direct") vm.safetyNumber(chat) else null,
                        isRecording = isRecording.value,
                        onRecordStart = {
                            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                                == PackageManager.PERMISSION_GRANTED
                            ) {
                                // Recording needs both a granted `RECORD_AUDIO` permission and a
                                // successful `recorder.start()`, and the flag turns on only then.
                                // `onRecordEnd` and `onRecordCancel` reset the flag first. On end,
                                // the duration in milliseconds is divided by 1000 and truncated:
                                // 2500 ms sends 2 seconds. Nothing is sent when `send` is false or
                                // no file is returned.
                                if (activity.recorder.start()) isRecording.value = true
                                else Toast.makeText(ctx, "Нет доступа к микрофону", Toast.LENGTH_SHORT).show()
                            } else {
                                // Without the permission, the same toast is shown, the recorder is
                                // not touched and no permission request is made here.
                                Toast.makeText(ctx, "Нет доступа к микрофону", Toast.LENGTH_SHORT).show()
                            }
                        },
                        onRecordEnd = { send ->
                            isRecording.value = false
                            val file = activity.recorder.stop()
                            val ms = activity.recorder.lastDurationMs
                            if (send && file != null) vm.sendVoice(chat.id, file, (ms / 1000).toInt())
                        },
                        onRecordCancel = {
                            isRecording.value = false
                            activity.recorder.cancel()
                        },
                        onHeaderClick = {
                            if (chat.type == "direct") {
                                // Direct chats open the first peer's profile. Any other chat type
                                // opens group info instead.
                                val peerId = chat.peers.firstOrNull()?.id
                                // A direct chat with no peers ignores the header tap and stays on
                                // the chat.
                                if (peerId != null) {
                                    // Records where the profile's back button should return. The
                                    // group-info flow stores `GROUP_INFO` here instead.
                                    peerProfileReturn.value = Route.CHAT
                                    peerProfileId.value = peerId
                                    // The peer id is stored in shared state before the route
                                    // switches, so it is already set when the profile branch
                                    // composes.
                                    routeState.value =                                     Route.PEER_PROFILE
                                }
                            } else {
                                // `GROUP_INFO` reads the same `activeChat`, so the group stays
                                // selected when the route changes.
                                routeState.value = Route.GROUP_INFO
                            }
                        },
                        muted = chat.isMuted,
                        onMuteChat = { vm.toggleMute(chat) },
                        onOpenChatTheme = { routeState.value = Route.CHAT_THEME },
                        onClearHistory = { clearHistoryFor.value = chat.id },
                        onBack = {
                            vm.closeChat()
                            routeState.value =                             Route.CHATS
                        },
                        onLoadOlder = { vm.loadOlder() },
                        loadingOlder = loadingOlder.value,
                        hasMore = hasMoreOlder.value,
                        onVoiceCall = { peerId, name, avatarUrl ->
                            activity.startVoipCall(ctx, peerId, name, avatarUrl, isVideo = false)
                        },
                        onVideoCall = { peerId, name, avatarUrl ->
                            activity.startVoipCall(ctx, peerId, name, avatarUrl, isVideo = true)
                        },
                        pendingMessage = pendingMessage.value?.let { (chatId, messageId) ->
                            if (chatId == chat.id) messageId else null
                        },
                        consumePendingMessage = vm::consumePendingMessage,
                        onShareLocation = { scope.launch { sendCurrentLocation(activity, vm, chat) {} } },
                    )
                    // Leaves `invoke` at once, so the spinner below is never composed together
                    // with a live chat screen.
                    return
                }
                // With no chat id at all there is nothing to wait for, so the app goes back to the
                // list.
                if (activeChatId.value == null) {
                    // The route is changed inside an effect rather than during composition. It
                    // runs once while this branch stays composed.
                    LaunchedEffect(Unit) { routeState.value =                     Route.CHATS }
                    return
                }
                // A chat id is selected but the chat itself has not been loaded yet
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(LocalMsgColors.current.bg),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = LocalMsgColors.current.accent) }
            }

            // Profile fields come from `meState` and fall back to stored prefs when it is null. In
            // `onAppLockChange`, enabling with a null PIN keeps any stored PIN, and disabling always
            // clears it. Deleting the account, logging out and back all return to `CHATS`.
            Route.PROFILE -> {
                // The user is read once, so all fields below come from the same snapshot.
                val me = meState.value
                ProfileScreen(
                    name = me?.fullName ?: vm.repo.prefs.fullName.orEmpty(),
                    phone = PhoneUtil.display(me?.phone ?: vm.repo.prefs.phone),
                    about = me?.about ?: vm.repo.prefs.about.orEmpty(),
                    username = me?.username ?: vm.repo.prefs.username,
                    avatarUrl = me?.avatarUrl ?: vm.repo.prefs.avatarUrl,
                    themeMode = themeMode,
                    notificationsEnabled = vm.repo.prefs.notificationsEnabled,
                    isSaving = busy.value,
                    showSecurityHint = e2eeActive.value,
                    securityHint = keyFingerprint.value?.let { "Отпечаток ключа шифрования: $it" },
                    appLockEnabled = vm.repo.prefs.appLockEnabled,
                    appLockAvailable = !vm.repo.prefs.appLockPin.isNullOrBlank(),
                    onAppLockChange = { enabled, pin ->
                        vm.repo.prefs.appLockEnabled = enabled
                        if (enabled && pin != null) vm.repo.prefs.appLockPin = pin
                        if (!enabled) vm.repo.prefs.appLockPin = null
                    },
                    email = me?.email,
                    emailVerified = me?.emailVerified == true,
                    phoneVerified = me?.phoneVerified == true,
                    vkLinked = me?.vkLinked == true,
                    yandexLinked = me?.yandexLinked == true,
                    onRequestPhoneCode = { phone, onSent -> vm.settingsRequestPhoneCode(phone, { onSent("Код отправлен") }) },
                    onConfirmPhone = { phone, code -> vm.settingsConfirmPhone(phone, code) },
                    onRequestEmailCode = { email, phone -> vm.settingsRequestEmailCode(email, phone) },
                    onConfirmEmail = { email, code -> vm.settingsConfirmEmail(email, code) {} },
                    onLinkOAuth = { provider -> vm.startOAuthLogin(provider) },
                    onUnlink = { provider -> vm.settingsUnlinkOAuth(provider) },
                    onCheckUpdates = { activity.updateManager.checkForUpdates(true) },
                    updateMessage = updateMessage.value,
                    onDismissUpdateMessage = { activity.updateManager.consumeMessage() },
                    onDeleteAccount = { vm.deleteAccount { routeState.value =                     Route.CHATS  } },
                    onThemeChange = onThemeChange,
                    onSave = { fullName, about, username ->
                        vm.updateProfile(fullName, about, null, username)
                    },
                    onPickAvatar = { uri -> scope.launch { ctx.pickAndUploadAvatar(uri, vm) } },
                    onNotificationsChange = { enabled -> vm.repo.prefs.notificationsEnabled = enabled },
                    onLogout = {
                        vm.logout()
                        routeState.value =                         Route.CHATS
                    },
                    onBack = { routeState.value =                     Route.CHATS },
                )
                // The OAuth dialog appears over the profile only while the view model's authorize
                // URL is non-null. Both outcomes clear the activity's dialog URL before handing
                // off to the view model: a completed redirect passes on the provider, code, device
                // id and state, and a dismissal cancels.
                vm.oauthAuthorizeUrl.collectAsState().value?.let { url ->
                    activity.OAuthWebDialog(
                        url = url,
                        onCode = { provider, code, deviceId, state ->
                            activity.setOauthDialogUrl(null)
                            vm.oauthRedirect(provider, code, deviceId, state)
                        },
                        onDismiss = {
                            activity.setOauthDialogUrl(null)
                            vm.dismissOAuth()
                        },
                    )
                }
            }

            // Back goes to whichever route opened the profile, read from `peerProfileReturn`.
            Route.PEER_PROFILE -> {
                // Nothing is drawn until the peer profile state holds a user.
                peerProfileState.value?.let { u ->
                    PeerProfileScreen(
                        u,
                        vm.isPeerE2ee(u),
                        vm.peerSafetyNumber(u),
                        u.id == vm.repo.prefs.userId,
                        onMessage = {
                            vm.startDirectChat(u.id) { id ->
                                vm.openChat(id)
                                // The route changes only once the direct chat exists and is open.
                                routeState.value = Route.CHAT
                            }
                        },
                        onBack = {
                            routeState.value =                             peerProfileReturn.value
                        },
                        onClearHistory = {
                            chats.value.firstOrNull { it.type == "direct" && it.peers.firstOrNull()?.id == u.id }
                                ?.let { clearHistoryFor.value = it.id }
                        },
                    )
                }
            }

            // Member taps reuse the peer-profile flow with `GROUP_INFO` as the return route.
            Route.GROUP_INFO -> {
                // Read from the same construction-time chat as the `CHAT` branch.
                val chat = activeChat
                if (chat != null) {
                    // Shown only when a chat is active. Otherwise this branch draws nothing and
                    // does not redirect.
                    GroupInfoScreen(
                        chat = chat,
                        members = groupMembers.value,
                        myId = vm.repo.prefs.userId,
                        onBack = { routeState.value =                         Route.CHAT },
                        onMemberClick = { user ->
                            peerProfileReturn.value =                                     Route.GROUP_INFO
                            peerProfileId.value = user.id
                            routeState.value = Route.PEER_PROFILE
                        },
                    )
                }
            }

            // The direct-chat picker. `onCreate` does nothing here, so chats start only through
            // `onOpenPeer`. The group and channel entries reset the search like `CHATS` does
            // before switching. `onNewPrivate` reassigns the current route.
            Route.NEW_DIRECT -> NewChatScreen(
                searchResults = searchResults.value,
                isGroupNaming = false,
                contacts = contacts.value,
                contactsBusy = contactsBusy.value,
                onSearch = vm::searchUsers,
                onRefresh = { scope.launch { activity.syncNewDirectContacts(vm) } },
                onOpenPeer = { user ->
                    vm.startDirectChat(user.id) { id ->
                        vm.openChat(id)
                        // As in the other flows, the route moves to `CHAT` only after the view
                        // model supplies the new chat's id.
                        routeState.value = Route.CHAT
                    }
                },
                onCreate = { _, _ -> },
                onBack = { routeState.value = Route.CHATS },
                isChannel = false,
                onNewGroup = {
                    vm.clearContacts()
                    vm.searchUsers("")
                    routeState.value = Route.NEW_GROUP
                },
                onNewChannel = {
                    vm.clearContacts()
                    vm.searchUsers("")
                    routeState.value = Route.NEW_CHANNEL
                },
                onNewPrivate = { routeState.value = Route.NEW_DIRECT },
            )

            // Group creation passes the title and the ids of the selected users. Tapping a single
            // peer does nothing on this screen.
            Route.NEW_GROUP -> NewChatScreen(
                searchResults = searchResults.value,
                isGroupNaming = true,
                contacts = contacts.value,
                contactsBusy = contactsBusy.value,
                onSearch = vm::searchUsers,
                onRefresh = { scope.launch { activity.syncNewGroupContacts(vm) } },
                onOpenPeer = { },
                onBack = { backToChatsFromNewGroup(routeState) },
                onCreate = { title, users ->
                    vm.createGroup(title, users.map { it.id }) { id ->
                        vm.openChat(id)
                        // The new group is opened by id, then shown.
                        routeState.value = Route.CHAT
                    }
                },
                isChannel = false,
            )

            // Identical to the group flow apart from `createChannel` and `isChannel = true`.
            Route.NEW_CHANNEL -> NewChatScreen(
                searchResults = searchResults.value,
                isGroupNaming = true,
                contacts = contacts.value,
                contactsBusy = contactsBusy.value,
                onSearch = vm::searchUsers,
                onRefresh = { scope.launch { activity.syncNewChannelContacts(vm) } },
                onOpenPeer = { },
                onBack = { backToChatsFromNewChannel(routeState) },
                onCreate = { title, users ->
                    vm.createChannel(title, users.map { it.id }) { id ->
                        vm.openChat(id)
                        // The new channel is opened by id, then shown.
                        routeState.value = Route.CHAT
                    }
                },
                isChannel = true,
            )

            // Per-chat theme settings are saved straight into `vm.repo.prefs` under the chat id.
            // The title is the name `displayName` builds for the current user id.
            Route.CHAT_THEME -> {
                // Uses the same construction-time chat as the other chat-scoped branches.
                val chat = activeChat
                if (chat != null) {
                    // `isDark` comes from the current theme colors, not from `themeMode`.
                    ChatThemeScreen(
                        chatId = chat.id,
                        chatTitle = chat.displayName(vm.repo.prefs.userId),
                        prefs = vm.repo.prefs,
                        isDark = LocalMsgColors.current.isDark,
                        onBack = { routeState.value = Route.CHAT },
                    )
                } else {
                    // With no active chat, the app redirects to `CHAT`. That branch then shows the
                    // spinner, or returns to `CHATS` when no chat id is selected.
                    LaunchedEffect(Unit) { routeState.value =                     Route.CHAT }
                }
            }
        }
    }
}
