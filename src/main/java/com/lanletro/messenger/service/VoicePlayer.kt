/*
 * Plays one voice message at a time with MediaPlayer, from an http(s) URL or a local file path.
 * toggle starts a clip, or pauses and resumes the one already playing; progress is reported in
 * seconds every quarter second, and onDone is called when the clip ends or fails.
 */
package com.lanletro.messenger.service

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

class VoicePlayer {
    private var player: MediaPlayer? = null
    private var currentId: String? = null
    private val handler = Handler(Looper.getMainLooper())
    private var ticker: Runnable? = null
    private var prepared = false

    /** True while the current clip is paused by the user. */
    var isPaused: Boolean = false
        private set

    fun toggle(id: String, url: String, onProgress: (id: String, pos: Int, dur: Int) -> Unit, onDone: (id: String) -> Unit) {
        val p = player
        if (p != null && id == currentId) {
            if (!prepared) return
            if (p.isPlaying) { p.pause(); isPaused = true } else { p.start(); isPaused = false }
            onProgress(id, p.currentPosition / 1000, p.duration.coerceAtLeast(0) / 1000)
            return
        }
        release()
        currentId = id
        isPaused = false
        val mp = MediaPlayer()
        player = mp
        val finish = {
            if (currentId == id) release()
            onDone(id)
        }
        mp.setOnCompletionListener { finish() }
        mp.setOnErrorListener { _, _, _ -> finish(); true }
        mp.setOnPreparedListener {
            prepared = true
            it.start()
            val tick = object : Runnable {
                override fun run() {
                    if (player !== mp) return
                    onProgress(id, mp.currentPosition / 1000, mp.duration.coerceAtLeast(0) / 1000)
                    handler.postDelayed(this, 250)
                }
            }
            ticker = tick
            handler.post(tick)
        }
        try {
            mp.setDataSource(url)
            mp.prepareAsync()
        } catch (e: Exception) {
            finish()
        }
    }

    fun seekTo(ms: Int) {
        player?.seekTo(ms)
    }

    fun release() {
        ticker?.let { handler.removeCallbacks(it) }
        ticker = null
        player?.release()
        player = null
        currentId = null
        isPaused = false
        prepared = false
    }
}
