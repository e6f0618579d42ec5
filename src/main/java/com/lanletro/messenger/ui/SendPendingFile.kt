/*
 * Sends the picked file to the active chat, then clears the pick; with no active chat, it stays
 * pending.
 */
package com.lanletro.messenger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class SendPendingFile(
    private val vm: MessengerViewModel,
    private val pendingFile: MutableState<PickedFile?>,
    private val activeChatId: State<String?>,
) {
    suspend fun run() {
        val pf = pendingFile.value ?: return
        val cid = activeChatId.value ?: return
        vm.sendFile(cid, pf.file, pf.mime, pf.name, pf.size)
        // Skipped if sendFile throws, which leaves the pick set.
        pendingFile.value = null
    }
}
