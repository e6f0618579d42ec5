/*
 * Captures the forty-five values chatScreenContent (ChatScreen) took and replays the thirty-nine
 * ChatScreen takes on every call. All fields are read-only, so a screen with
 * different content, flags or callbacks needs a fresh instance. The object keeps no other state
 * and does nothing beyond forwarding.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.runtime.Composable
import com.lanletro.messenger.data.model.Chat
import com.lanletro.messenger.data.model.Message
import com.lanletro.messenger.data.remote.PinnedItem
import java.io.File

// Re-invokes ChatScreen (the compiled form's chatScreenContent) with the captured arguments.
// The field names are guesses; what each field holds is named by the parameter it feeds (ChatScreen).
class ChatScreenContentLambda(
    private val chat: Chat,
    private val title: String,
    private val members: List<Message>,
    private val isGroup: Boolean,
    private val onOpen: (String, String?) -> Unit,
    private val onMenu: (File) -> Unit,
    private val onProfile: (File) -> Unit,
    private val onMute: (String) -> Unit,
    private val itemContent: (File, String, String, Long) -> Unit,
    private val onPin: (String, String) -> Unit,
    private val onArchive: (String, Boolean) -> Unit,
    private val onLeave: (String, String) -> Unit,
    private val onSearch: (Message) -> Unit,
    private val onCall: (Message) -> Unit,
    private val pinned: List<PinnedItem>,
    private val onFilter: (String) -> Unit,
    private val onBack: () -> Unit,
    private val showBanner: Boolean,
    private val banner: String?,
    private val onBanner: (Boolean) -> Unit,
    private val onBannerDismiss: () -> Unit,
    private val showTyping: Boolean,
    private val onTypingTap: () -> Long,
    private val onScrollEnd: () -> Unit,
    private val onScroll: (Boolean) -> Unit,
    private val onRefresh: () -> Unit,
    private val onRetry: () -> Unit,
    private val canSend: Boolean,
    private val onSend: () -> Unit,
    private val onAttach: () -> Unit,
    private val onEmoji: () -> Unit,
    private val isLoading: Boolean,
    private val isEmpty: Boolean,
    private val onLoadMore: () -> Unit,
    private val headerContent: (String, String, String?) -> Unit,
    private val footerContent: (String, String, String?) -> Unit,
    private val draft: String?,
    private val onDraftClear: () -> Unit,
    private val onDraftSave: () -> Unit,
    private val listIndex: Int,
    private val paddingStart: Int,
    private val paddingEnd: Int,
    private val spacing: Int,
    private val pageSize: Int,
    private val maxLines: Int
) : @Composable () -> Unit {
    // The six Int values after onDraftSave were the compiled form's changed/default flags; the
    // source ChatScreen takes none of them.
    @Composable
    override fun invoke() {
        // With this many positional arguments, order is the main hazard. onMenu, onProfile, onMute
        // and onSearch share the star-projected Function1 type; onPin, onArchive and onLeave share
        // Function2; headerContent and footerContent share a signature. Many callbacks are () ->
        // Unit, and the six Int values from listIndex to maxLines are interchangeable to the
        // compiler. Any reordering of chatScreenContent's parameters must be copied here by hand.
        ChatScreen(
            chat,
            title,
            members,
            isGroup,
            onOpen,
            onMenu,
            onProfile,
            onMute,
            itemContent,
            onPin,
            onArchive,
            onLeave,
            onSearch,
            onCall,
            pinned,
            onFilter,
            onBack,
            showBanner,
            banner,
            onBanner,
            onBannerDismiss,
            showTyping,
            onTypingTap,
            onScrollEnd,
            onScroll,
            onRefresh,
            onRetry,
            canSend,
            onSend,
            onAttach,
            onEmoji,
            isLoading,
            isEmpty,
            onLoadMore,
            headerContent,
            footerContent,
            draft,
            onDraftClear,
            onDraftSave,
        )
    }
}
