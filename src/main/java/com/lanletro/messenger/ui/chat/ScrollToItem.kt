/*
 * Animates a LazyListState to the item index fixed at construction. Invoking it suspends the
 * calling coroutine until that scroll animation finishes.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

// Animates the list to the given item index when launched in a coroutine scope.
internal class ScrollToItem(
    private val listState: LazyListState,
    private val idx: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listState.animateScrollToItem(idx)
    }
}
