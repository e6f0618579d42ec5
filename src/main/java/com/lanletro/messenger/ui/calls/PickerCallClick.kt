/*
 * Call-icon tap handler that, like the row tap, calls onPick with this user and false (audio).
 */
package com.lanletro.messenger.ui.calls

import com.lanletro.messenger.data.model.User

internal class PickerCallClick(
    private val onPick: (User, Boolean) -> Unit,
    private val user: User,
) : () -> Unit {
    override fun invoke() = onPick(user, false)
}
