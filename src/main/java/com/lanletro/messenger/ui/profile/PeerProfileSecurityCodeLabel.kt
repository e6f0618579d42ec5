package com.lanletro.messenger.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lanletro.messenger.ui.theme.MsgColors

// Content of the outlined button that opens the peer's security code.
internal fun peerProfileSecurityCodeLabel(
    c: MsgColors,
): @Composable RowScope.() -> Unit = {
    Text("Посмотреть код безопасности", color = c.accent)
}
