/*
 * Request body carrying a single flag that says whether the user is online.
 */
package com.lanletro.messenger.data.remote

data class PresenceRequest(
    val online: Boolean
)
