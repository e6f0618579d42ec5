/*
 * Captures the forty-five values chatScreenContent takes and replays them on every call, followed
 * by the Composer and changed value passed to invoke. All fields are read-only, so a screen with
 * different content, flags or callbacks needs a fresh instance. The object keeps no other state
 * and does nothing beyond forwarding.
 */
package com.lanletro.messenger.ui.chat

import com.lanletro.messenger.data.model.Chat
import com.lanletro.messenger.data.model.Message
import com.lanletro.messenger.ui.theme.MsgColors

// Re-invokes chatScreenContent with the captured arguments and the composer it is given.
class ChatScreenContentLambda(
    private val chat: Chat?,
    private val title: String,
    private val members: List<*>,
    private val isGroup: Boolean,
    private val onOpen: (List<Message>, String?) -> Unit,
    private val onMenu: Function1<*, *>,
    private val onProfile: Function1<*, *>,
    private val onMute: Function1<*, *>,
    private val itemContent: Function4<*, *, *, *, *>,
    private val onPin: Function2<*, *, *>,
    private val onArchive: Function2<*, *, *>,
    private val onLeave: Function2<*, *, *>,
    private val onSearch: Function1<*, *>,
    private val onCall: (String) -> Unit,
    private val pinned: List<Message>,
    private val onFilter: (String) -> Unit,
    private val onBack: () -> Unit,
    private val showBanner: Boolean,
    private val banner: String?,
    private val onBanner: (String) -> Unit,
    private val onBannerDismiss: () -> Unit,
    private val showTyping: Boolean,
    private val onTypingTap: () -> Unit,
    private val onScrollEnd: () -> Unit,
    private val onScroll: (Int) -> Unit,
    private val onRefresh: () -> Unit,
    private val onRetry: () -> Unit,
    private val canSend: Boolean,
    private val onSend: () -> Unit,
    private val onAttach: () -> Unit,
    private val onEmoji: () -> Unit,
    private val isLoading: Boolean,
    private val isEmpty: Boolean,
    private val onLoadMore: () -> Unit,
    private val headerContent: (String, MsgColors, Chat?) -> Unit,
    private val footerContent: (String, MsgColors, Chat?) -> Unit,
    private val draft: String,
    private val onDraftClear: () -> Unit,
    private val onDraftSave: () -> Unit,
    private val listIndex: Int,
    private val paddingStart: Int,
    private val paddingEnd: Int,
    private val spacing: Int,
    private val pageSize: Int,
    private val maxLines: Int
) : (androidx.compose.runtime.Composer, Int) -> Unit {
    // composer and changed are never stored. They come from the caller on each invocation and go
    // straight through as the final two arguments.
    override fun invoke(
        composer: androidx.compose.runtime.Composer,
        changed: Int
    ) {
        // With this many positional arguments, order is the main hazard. onMenu, onProfile, onMute
        // and onSearch share the star-projected Function1 type; onPin, onArchive and onLeave share
        // Function2; headerContent and footerContent share a signature. Many callbacks are () ->
        // Unit, and the six Int values from listIndex to maxLines are interchangeable to the
        // compiler. Any reordering of chatScreenContent's parameters must be copied here by hand.
        chatScreenContent(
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
            listIndex,
            paddingStart,
            paddingEnd,
            spacing,
            pageSize,
            maxLines,
            composer,
            changed
        )
    }
}
