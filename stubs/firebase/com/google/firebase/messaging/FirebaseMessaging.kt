/*
 * Stand-in for Google's push service (Firebase Cloud Messaging), which can't be had here. It issues
 * this device's push token: one random token per process, handed out through a completed Task whose
 * callbacks run as soon as they are added. Pushes reach the app through FirebaseMessagingService.
 */
package com.google.firebase.messaging

import java.util.UUID

class FirebaseMessaging private constructor() {

    private val issued: String = "device-" + UUID.randomUUID().toString().replace("-", "")

    /** This device's push token. */
    val token: Task<String> get() = Task(Result.success(issued))

    /** A finished asynchronous result: either a value or the exception that prevented it. */
    class Task<T> internal constructor(private val outcome: Result<T>) {
        fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = apply { outcome.onSuccess(listener) }

        fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> =
            apply { (outcome.exceptionOrNull() as? Exception)?.let(listener) }
    }

    companion object {
        private val shared by lazy { FirebaseMessaging() }
        @JvmStatic fun getInstance(): FirebaseMessaging = shared
    }
}
