/*
 * Saves the user's profile on the server and copies the returned user into local prefs. Any
 * failure is logged and then turned into an IllegalStateException whose message is chosen by
 * status code or error type. The same request body is reused if the PUT is retried as POST.
 */
package com.lanletro.messenger.data.repo

import android.util.Log
import com.lanletro.messenger.data.model.User
import com.lanletro.messenger.data.remote.UpdateProfileRequest
import retrofit2.HttpException
import java.io.IOException

/** Tries PUT [MessengerApi.updateProfile]; falls back to POST when the server lacks the PUT route. */
    suspend fun MessengerRepository.updateProfile(
        fullName: String,
        username: String?,
        about: String?,
        avatarUrl: String?,
    ): Result<User> =
        runCatching {
            // A null about becomes an empty string, and a blank avatar URL becomes null.
            val bioVal = about.orEmpty()
            val photo = avatarUrl?.takeIf { it.isNotBlank() }
            // Name and about are each passed twice, so two request fields get the same value.
            val putBody = UpdateProfileRequest(
                fullName,
                fullName,
                username,
                bioVal,
                bioVal,
                photo,
            )
            val r = try {
                api.updateProfile(authHeader(), putBody)
            } catch (e: HttpException) {
                // Only these three codes trigger the POST retry; any other HTTP error goes on to
                // the message mapping below.
                if (e.code() == 404 || e.code() == 405 || e.code() == 501) {
                    api.updateProfilePost(authHeader(), putBody)
                } else {
                    throw e
                }
            }
            prefs.fullName = r.user.fullName
            // When the server returns a null about, the stored value is kept; the other fields are
            // overwritten with whatever comes back.
            prefs.about = r.user.about ?: prefs.about
            prefs.avatarUrl = r.user.avatarUrl
            prefs.username = r.user.username
            r.user
        }.onFailure { e ->
            Log.e("MessengerRepository", "updateProfile failed", e)
        }.recoverCatching { e ->
            val msg = when (e) {
                is HttpException -> when (e.code()) {
                    400 -> "Некорректные данные профиля"
                    401 -> "Сессия истекла, войдите заново"
                    404 -> "Сервер не нашёл маршрут профиля"
                    409 -> "Этот никнейм уже занят"
                    else -> "Ошибка сервера (${e.code()})"
                }
                is IOException -> "Нет соединения с сервером: ${e.message ?: e.javaClass.simpleName}"
                else -> "Ошибка сохранения профиля: ${e.message ?: e.javaClass.simpleName}"
            }
            // The original exception is kept as the cause. For example, HTTP 500 falls to the else
            // branch, which adds the code to the message.
            throw IllegalStateException(msg, e)
        }
