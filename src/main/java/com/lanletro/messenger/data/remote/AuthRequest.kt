/*
 * Auth request body: phone and full_name are required, and avatar_url is optional and null by
 * default.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class AuthRequest(
    @SerializedName("phone") val phone: String,
    @SerializedName("full_name") val fullName: String,
    @SerializedName("avatar_url") val avatarUrl: String? = null
)

/** The phone sign-in body under the name the repository uses. */
typealias LoginRequest = AuthRequest
