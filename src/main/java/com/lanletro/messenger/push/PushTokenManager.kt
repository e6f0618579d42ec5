/*
 * Registers this device's FCM token with the messenger backend and removes it on logout.
 * ensureRegistered fetches the token from Firebase, retrying on the main looper, then hands it to
 * upload, which moves the blocking POST onto a single daemon thread. The last successfully
 * registered token is kept in Prefs under fcm_last_token so that unregister can send a DELETE for
 * it. Registration needs a logged-in session with a non-blank auth token; otherwise it is skipped.
 */
package com.lanletro.messenger.push

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.lanletro.messenger.data.remote.ServerHost
import com.lanletro.messenger.data.remote.SharedHttpClient
import com.lanletro.messenger.util.Prefs
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Регистрация FCM-токена на messenger-backend (`POST /api/v1/messenger/device-token`).
 */
object PushTokenManager {

    private const val TAG = "PushTokenManager"
    private val BASE get() = ServerHost.resolve("https://messenger-api.example")

    private const val MAX_ATTEMPTS = 5

    /**
     * One thread serialises all uploads, so concurrent token updates are sent in the order they
     * were queued. The daemon flag keeps this thread from holding the process alive.
     */
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "push-token-io").apply { isDaemon = true } }

    /**
     * Повторные попытки идут через Handler на main looper, поток не блокируется.
     */
    fun ensureRegistered(context: android.content.Context) {
        val app = context.applicationContext
        val prefs = Prefs(app)
        // Logged-out users skip the fetch entirely, and nothing here retries it later.
        if (!prefs.isLoggedIn) return
        fetchAndUpload(app, 0)
    }

    private fun fetchAndUpload(app: android.content.Context, attempt: Int) {
        try {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token -> upload(app, token) }
                .addOnFailureListener { e ->
                    Log.w(TAG, "FCM token fetch attempt $attempt failed", e)
                    // attempt counts from 0, so at most 5 fetches run, with waits of 3, 6, 9 and
                    // 12 seconds between them. The same schedule applies when getInstance itself
                    // throws.
                    if (attempt + 1 < MAX_ATTEMPTS) {
                        Handler(Looper.getMainLooper()).postDelayed({
                            fetchAndUpload(app, attempt + 1)
                        }, ((attempt + 1) * 3_000L))
                    }
                }
        } catch (e: Throwable) {
            Log.w(TAG, "FCM getInstance failed", e)
            if (attempt + 1 < MAX_ATTEMPTS) {
                Handler(Looper.getMainLooper()).postDelayed({
                    fetchAndUpload(app, attempt + 1)
                }, ((attempt + 1) * 3_000L))
            }
        }
    }

    /** Безопасно вызывать из любого потока. */
    fun upload(context: android.content.Context, token: String) {
        if (token.isBlank()) return
        val app = context.applicationContext
        io.execute { uploadBlocking(app, token) }
    }

    private fun uploadBlocking(app: android.content.Context, token: String) {
        val prefs = Prefs(app)
        val auth = prefs.token
        // Login state is read when the queued task runs, not when upload was called.
        if (!prefs.isLoggedIn || auth.isNullOrBlank()) {
            Log.d(TAG, "not logged in — token registration deferred")
            return
        }
        val payload = JSONObject()
            .put("token", token)
            .put("platform", "android")
            .toString()
        val body = payload.toRequestBody("application/json; charset=utf-8".toMediaType())
        var attempt = 0
        var success = false
        // Up to 3 POSTs are sent. After each failed one the thread sleeps 2 s times the tries so
        // far, that is 2, 4 and then 6 s. The same request body is reused on every try.
        while (attempt < 3 && !success) {
            try {
                val req = Request.Builder()
                    .url("$BASE/api/v1/messenger/device-token")
                    .header("Authorization", "Bearer $auth")
                    .post(body)
                    .build()
                SharedHttpClient.instance.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) {
                        prefs.setRaw("fcm_last_token", token)
                        Log.d(TAG, "FCM token registered")
                        success = true
                    } else {
                        Log.w(TAG, "token registration failed: ${resp.code} (try ${attempt + 1})")
                    }
                }
            } catch (e: Throwable) {
                Log.w(TAG, "token registration error (try ${attempt + 1})", e)
            }
            if (!success) {
                attempt++
                try {
                    Thread.sleep((2_000L * attempt))
                } catch (e: InterruptedException) {
                    // An interrupt abandons the remaining tries.
                    break
                }
            }
        }
    }

    fun unregister(context: android.content.Context) {
        val app = context.applicationContext
        val prefs = Prefs(app)
        // Returns early without a session or a previously registered token. Both are read here,
        // before logout clears Prefs; the DELETE runs on the upload thread.
        val auth = prefs.token ?: return
        val last = prefs.getRaw("fcm_last_token") ?: return
        // The stored token is cleared whatever the DELETE returns, so a repeat call returns
        // early.
        prefs.setRaw("fcm_last_token", null)
        io.execute {
            try {
                val payload = JSONObject().put("token", last).toString()
                val body = payload.toRequestBody("application/json; charset=utf-8".toMediaType())
                val req = Request.Builder()
                    .url("$BASE/api/v1/messenger/device-token")
                    .header("Authorization", "Bearer $auth")
                    .delete(body)
                    .build()
                SharedHttpClient.instance.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) Log.w(TAG, "token removal failed: ${resp.code}")
                }
            } catch (e: Throwable) {
                Log.w(TAG, "token removal error", e)
            }
        }
    }
}
