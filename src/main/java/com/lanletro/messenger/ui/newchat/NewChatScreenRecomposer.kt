/*
 * Holds the new-chat screen's arguments so the screen can be run again with exactly the same
 * values. It calls nothing until invoked.
 */
package com.lanletro.messenger.ui.newchat

import androidx.compose.runtime.Composer

/** Recomposition entry of the new-chat screen; hands its captured arguments on to [newChatScreenRecompose]. */
class NewChatScreenRecomposer(
    val items: List<*>,
    val expanded: Boolean,
    val recent: List<*>,
    val showEmpty: Boolean,
    val onPick: Function1<*, *>,
    val onDismiss: () -> Unit,
    val onRemove: Function1<*, *>,
    val itemContent: Function2<*, *, *>,
    val onRefresh: () -> Unit,
    val loading: Boolean,
    val onLoadMore: () -> Unit,
    val onClear: () -> Unit,
    val onSettings: () -> Unit,
    val flags: Int,
    val mask: Int,
    val changed: Int,
) : (Composer, Int) -> Unit {
  /**
   * The composer and flags come from the caller on each run, while the other sixteen values stay
   * fixed.
   */
  override operator fun invoke(composer: Composer, changedFlags: Int) {
    // The star-projected callbacks cannot be called here, only passed on.
    newChatScreenRecompose(items, expanded, recent,
        showEmpty, onPick, onDismiss, onRemove, itemContent, onRefresh, loading, onLoadMore, onClear,
        onSettings, flags, mask, changed, composer, changedFlags)
  }
}
