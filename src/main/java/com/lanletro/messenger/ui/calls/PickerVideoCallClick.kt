/*
 * Video-icon tap handler that reports this user to onPick for a video call, passing true.
 */
package com.lanletro.messenger.ui.calls

import com.lanletro.messenger.data.model.User

internal class PickerVideoCallClick(
    private val onPick: (User, Boolean) -> Unit,
    private val user: User,
) : () -> Unit {
    override fun invoke() = onPick(user, true)
}
