/*
 * Copies a picked image to a cache file, uploads it and sets the returned URL as the profile
 * picture; any failure returns silently.
 */
package com.lanletro.messenger.ui

import android.net.Uri
import com.lanletro.messenger.data.repo.upload
import java.io.File

suspend fun uploadPickedImage(activity: MainActivity, uri: Uri, model: MessengerViewModel) {
    val file = runCatching {
        val dir = File(activity.cacheDir, "uploads").apply { mkdirs() }
        val tmp = File(dir, "img_" + System.currentTimeMillis() + ".jpg")
        activity.contentResolver.openInputStream(uri)?.use { input ->
            tmp.outputStream().use { input.copyTo(it) }
        }
        tmp
    }.getOrNull() ?: return
    val url = model.repo.upload(file, "image/*") ?: return
    // Resends the stored name, about and username unchanged, with a null name sent as empty.
    model.updateProfile(model.repo.prefs.fullName ?: "", model.repo.prefs.about, url, model.repo.prefs.username)
}

/** The profile's avatar picker hands the chosen image here. */
suspend fun MainActivity.pickAndUploadAvatar(uri: Uri, vm: MessengerViewModel) = uploadPickedImage(this, uri, vm)
