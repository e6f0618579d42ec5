package com.lanletro.messenger.data.model

/** Запись журнала звонков */
data class CallLogEntry(
    val id: String = "",
    val peerId: String? = null,
    val peerName: String = "",
    val peerAvatarUrl: String? = null,
    val outgoing: Boolean = true,
    val video: Boolean = false,
    val missed: Boolean = false,
    val at: Long = 0L
)
