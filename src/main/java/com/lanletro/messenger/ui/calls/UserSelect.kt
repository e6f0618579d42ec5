/*
 * Tap handler that reports this user to onPick as selected, passing true.
 */
package com.lanletro.messenger.ui.calls

import com.lanletro.messenger.data.model.User

internal class UserSelect(
    private val onPick: (User, Boolean) -> Unit,
    private val user: User,
) : () -> Unit {
    override fun invoke() = onPick(user, true)
}
