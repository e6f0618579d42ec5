/*
 * One ICE server entry: a single urls string, with username and credential null unless supplied.
 */
package com.lanletro.messenger.data.remote

data class IceServerDto(
    val urls: String = "",
    val username: String? = null,
    val credential: String? = null,
)
