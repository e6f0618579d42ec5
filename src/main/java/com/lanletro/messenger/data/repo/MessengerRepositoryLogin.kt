/*
 * Logs in with a phone number, name and avatar, stores the returned auth data, and reports the
 * outcome as a Result.
 */
package com.lanletro.messenger.data.repo

import android.util.Log
import com.lanletro.messenger.data.model.AuthResponse
import com.lanletro.messenger.data.remote.AuthRequest

suspend fun MessengerRepository.login(phone: String, fullName: String, avatarUrl: String): Result<AuthResponse> =
    runCatching {
        val res = api.login(AuthRequest(phone, fullName, avatarUrl))
        // The response is stored before it is returned, so a failure while storing it also makes
        // login fail.
        persistAuth(res)
        res
    }.onFailure { Log.e("MessengerRepository", "login failed", it) }
