/*
 * Pushes each string a flow emits into a Compose state, so whatever reads that state recomposes
 * with the newest code.
 */
package com.lanletro.messenger.ui.auth

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Writes every collected code into the screen's code state. */
internal class OtpAuthScreenCollector(private val codeDelegate: MutableState<String>) : FlowCollector<String> {
    var otpCode: String
        get() = codeDelegate.value
        set(value) {
            codeDelegate.value = value
        }

    override suspend fun emit(value: String) {
        otpCode = value
    }
}
