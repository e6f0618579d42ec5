/*
 * Draws one call-log row of a lazy list by index. Tapping the row starts a call to the entry's
 * peer, passing "video" if the entry's video flag is set and "audio" otherwise.
 */
package com.lanletro.messenger.ui.calls

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanletro.messenger.data.model.CallLogEntry
import com.lanletro.messenger.ui.theme.MsgColors

internal class CallItemContent(
    private val items: List<CallLogEntry>,
    private val colors: MsgColors,
    private val onCall: (String, String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; the list supplies it per row.
        val entry = items[index]
        CallRow(entry, colors) {
            // Entries without a peerId ignore the tap.
            entry.peerId?.let { peerId ->
                onCall(peerId, if (entry.video) "video" else "audio")
            }
        }
    }
}
