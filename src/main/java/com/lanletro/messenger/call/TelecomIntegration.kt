/*
 * Keeps the system's telecom view of the current call in step with CallManager: notifyActive marks
 * the registered connection active once media flows, and disconnect reports its end with the given
 * android.telecom.DisconnectCause code and drops it. With no connection registered both do nothing.
 */
package com.lanletro.messenger.call

import android.telecom.Connection
import android.telecom.DisconnectCause

object TelecomIntegration {
    /** The self-managed telecom connection of the current call, if one is registered. */
    @Volatile var connection: Connection? = null

    fun notifyActive() {
        runCatching { connection?.setActive() }
    }

    fun disconnect(cause: Int) {
        val c = connection ?: return
        connection = null
        runCatching {
            c.setDisconnected(DisconnectCause(cause))
            c.destroy()
        }
    }
}
