/*
 * Tap handler that, like the first deselect handler, calls onPick with this user and false.
 */
package com.lanletro.messenger.ui.calls

import com.lanletro.messenger.data.model.User

internal class UserDeselectSecond(
    private val onPick: (User, Boolean) -> Unit,
    private val user: User,
) : () -> Unit {
    override fun invoke() = onPick(user, false)
}
