/*
 * Pairs a token string with its User in one value.
 */
package com.lanletro.messenger.data.model

data class AuthResponse(
    val token: String,
    val user: User
)
