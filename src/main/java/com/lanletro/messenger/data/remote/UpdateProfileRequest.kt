/*
 * Gson body for a profile update: name, fullName, bio and about are required, username may be
 * null, and avatarUrl defaults to null.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class UpdateProfileRequest(
    @SerializedName("name") val name: String,
    @SerializedName("full_name") val fullName: String,
    @SerializedName("username") val username: String?,
    @SerializedName("bio") val bio: String,
    @SerializedName("about") val about: String,
    @SerializedName("avatar_url") val avatarUrl: String? = null
)
