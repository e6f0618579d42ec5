/*
 * Wraps a user profile with an ok flag defaulting to true.
 */
package com.lanletro.messenger.data.model

data class ProfileResponse(
    val ok: Boolean = true,
    val user: User,
)
