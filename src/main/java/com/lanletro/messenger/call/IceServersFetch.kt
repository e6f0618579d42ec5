/*
 * Requests the ICE server configuration with a Bearer header built from the token, running the API
 * call on the IO dispatcher.
 */
package com.lanletro.messenger.call

import com.lanletro.messenger.data.remote.IceConfigResponse
import com.lanletro.messenger.data.remote.MessengerApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Загружает ICE-серверы с бэкенда через MessengerApi. */
suspend fun fetchIceServers(api: MessengerApi, token: String): IceConfigResponse =
    withContext(Dispatchers.IO) {
        api.getIceServers("Bearer $token")
    }
