/*
 * Calling the action sends the pinned item's id to onGoTo, and calling goTo directly does the
 * same.
 */
package com.lanletro.messenger.ui.chat

import com.lanletro.messenger.data.remote.PinnedItem

// Переход к закреплённому сообщению.
class PinnedGoToAction(private val onGoTo: (String) -> Unit, private val p: PinnedItem) : () -> Unit {

    override fun invoke() = goTo()

    fun goTo() {
        onGoTo(p.id)
    }
}
