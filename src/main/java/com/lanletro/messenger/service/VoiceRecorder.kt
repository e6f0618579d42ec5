/*
 * Records a voice message from the microphone into an AAC/MPEG-4 file in the cache. start()
 * reports whether recording began; stop() ends it and gives the file (null if nothing usable was
 * recorded) and keeps its length in lastDurationMs; cancel() drops the recording.
 */
package com.lanletro.messenger.service

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

class VoiceRecorder(private val ctx: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    var lastDurationMs: Long = 0L
        private set

    fun start(): Boolean {
        cancel()
        val f = File(ctx.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else MediaRecorder()
        return try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setOutputFile(f.absolutePath)
            r.prepare()
            r.start()
            recorder = r
            file = f
            startedAt = SystemClock.elapsedRealtime()
            true
        } catch (e: Exception) {
            r.release()
            false
        }
    }

    fun elapsedMs(): Long = if (recorder != null) SystemClock.elapsedRealtime() - startedAt else 0L

    fun stop(): File? {
        val r = recorder ?: return null
        lastDurationMs = elapsedMs()
        recorder = null
        // stop() throws when nothing was recorded (a tap shorter than the encoder's first frame).
        val ok = runCatching { r.stop() }.isSuccess
        r.release()
        return file?.takeIf { ok && it.exists() }.also { file = null }
    }

    fun cancel() {
        recorder?.let { runCatching { it.stop() }; it.release() }
        recorder = null
        file?.delete()
        file = null
    }
}
