/*
 * Tap handler that reports this user to onPick as deselected, passing false.
 */
package com.lanletro.messenger.ui.calls

import com.lanletro.messenger.data.model.User

internal class UserDeselectFirst(
    private val onPick: (User, Boolean) -> Unit,
    private val user: User,
) : () -> Unit {
    override fun invoke() = onPick(user, false)
}
