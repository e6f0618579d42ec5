/*
 * User profile model whose snake_case JSON keys are mapped to camelCase properties through
 * SerializedName; only id is required.
 */
package com.lanletro.messenger.data.model

import com.google.gson.annotations.SerializedName

/**
 * Other text fields default to null, and presence, verification and linked-account flags default
 * to false, so a User built from just an id reports offline and unverified.
 */
data class User(
    val id: String,
    val phone: String? = null,
    @SerializedName("full_name") val fullName: String? = null,
    val username: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    val about: String? = null,
    @SerializedName("is_online") val isOnline: Boolean = false,
    @SerializedName("last_seen_at") val lastSeenAt: String? = null,
    @SerializedName("public_key") val publicKey: String? = null,
    val email: String? = null,
    @SerializedName("phone_verified") val phoneVerified: Boolean = false,
    @SerializedName("email_verified") val emailVerified: Boolean = false,
    @SerializedName("vk_linked") val vkLinked: Boolean = false,
    @SerializedName("yandex_linked") val yandexLinked: Boolean = false
)
