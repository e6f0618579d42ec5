/*
 * Builds a cache path from the media URL and downloads the file only when no non-empty copy is
 * cached. For an encrypted marker it also decrypts into a second cache folder, again only once.
 * Any network, I/O or decrypt failure is logged and turned into a null result.
 */
package com.lanletro.messenger.ui.chat

import android.content.Context
import android.util.Log
import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.crypto.E2EECryptoManager
import com.lanletro.messenger.data.remote.SharedHttpClient
import java.io.File
import okhttp3.Request

/**
 * Downloads an attachment received from a peer into the cache and, when the
 * marker says it is encrypted, decrypts it with the peer's public key.
 * Already cached non-empty files are reused.
 */
internal object PeerMedia {
    private const val TAG = "PeerMedia"

    data class Downloaded(val file: File, val mime: String)

    fun fetch(
        ctx: Context,
        url: String,
        marker: String?,
        peerPublicKey: String?,
        mime: String,
    ): Downloaded? {
        /**
         * A null result from fullMediaUrl ends the call with null before any folder is created.
         */
        val full = fullMediaUrl(url) ?: return null
        /**
         * A null marker counts as not encrypted.
         */
        val encrypted = marker?.startsWith(E2EECryptoManager.MEDIA_PREFIX) == true
        val dlDir = File(ctx.cacheDir, "media_dl").apply { mkdirs() }
        val decDir = File(ctx.cacheDir, "media_dec").apply { mkdirs() }
        val name = safeName(full)
        /**
         * Drops only the last extension, e.g. "a.b.bin" gives "a.b"; a name without a dot stays
         * whole.
         */
        val base = name.substringBeforeLast('.', name)
        /**
         * The extension is used only for the decrypted file. Note "audio" has no slash, and
         * unknown types get no extension.
         */
        val ext = when {
            mime.startsWith("image/") -> ".jpg"
            mime.startsWith("audio") -> ".m4a"
            mime == "application/pdf" -> ".pdf"
            else -> ""
        }
        val dl = File(dlDir, if (encrypted) "$base.enc" else name)
        return try {
            // The body is written to a .part file that takes the cached name only once complete,
            // so an interrupted earlier download is fetched again; a zero-length file counts as
            // missing too.
            if (!dl.exists() || dl.length() == 0L) {
                val client = SharedHttpClient.getInstance()
                val part = File(dlDir, dl.name + ".part")
                client.newCall(Request.Builder().url(full).build()).execute().use { resp ->
                    check(resp.isSuccessful) { "HTTP ${resp.code}" }
                    val body = resp.body?.byteStream() ?: error("empty body")
                    body.use { ins -> part.outputStream().use { ins.copyTo(it) } }
                }
                part.renameTo(dl)
            }
            if (!encrypted) return Downloaded(dl, mime)
            // With no usable key, this returns null while the downloaded ciphertext stays cached.
            val pub = peerPublicKey?.takeIf { it.isNotBlank() } ?: return null
            val clear = File(decDir, base + ext)
            if (!clear.exists() || clear.length() == 0L) {
                // The marker is non-null here because encrypted required it.
                AppContainer.crypto.decryptFileFromCache(dl, marker!!, pub, clear)
            }
            Downloaded(clear, mime)
        } catch (e: Throwable) {
            Log.w(TAG, "fetch/decrypt failed: ${e.message}")
            null
        }
    }

    /**
     * Example: "…/a b.jpg?t=1" gives "a_b.jpg"; an empty last segment gets a time-based name.
     */
    private fun safeName(url: String): String =
        url.substringAfterLast('/').substringBefore('?').ifBlank { "media_${System.currentTimeMillis()}" }
            .replace(Regex("[^A-Za-z0-9._\\-()]"), "_")
}
