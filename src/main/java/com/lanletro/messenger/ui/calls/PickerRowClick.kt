/*
 * Row tap handler that reports this user to onPick for an audio call, passing false.
 */
package com.lanletro.messenger.ui.calls

import com.lanletro.messenger.data.model.User

internal class PickerRowClick(
    private val onPick: (User, Boolean) -> Unit,
    private val user: User,
) : () -> Unit {
    override fun invoke() = onPick(user, false)
}
