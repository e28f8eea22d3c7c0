/*
 * Plays all clips of a note as one continuous stream, passing a JoinedAudio to a MediaPlayer and
 * exposing playing, preparing and position as Compose state. The first toggle builds and
 * asynchronously prepares the player. Later toggles pause or resume it. tick must be called
 * repeatedly to refresh position. stop releases the player and the joined source and resets all
 * state, and it is also called on completion and on errors.
 */
package ru.calmedor.recorder

import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class NotePlayer(private val onError: () -> Unit) {
    private var media: MediaPlayer? = null
    private var source: JoinedAudio? = null
    var playing by mutableStateOf(false)
        private set
    var preparing by mutableStateOf(false)
        private set
    var position by mutableLongStateOf(0L)
        private set

    fun toggle(note: VoiceNote) {
        // Taps while the player is preparing are ignored, so a second player is never started.
        if (preparing) return
        val player = media
        try {
            if (player != null) {
                if (playing) player.pause() else player.start()
                playing = !playing
                return
            }
            media = MediaPlayer()
            preparing = true
            // The source is kept so that stop can close it.
            val combined = JoinedAudio(note.clips).also { source = it }
            media!!.apply {
                setDataSource(combined)
                setOnErrorListener { _, _, _ ->
                    this@NotePlayer.stop()
                    onError()
                    true
                }
                setOnCompletionListener { this@NotePlayer.stop() }
                setOnPreparedListener { prepared ->
                    if (media !== prepared) return@setOnPreparedListener
                    preparing = false
                    prepared.start()
                    playing = true
                }
            }.prepareAsync()
        } catch (e: Exception) {
            // Any setup failure releases the half-built player before reporting the error.
            stop()
            onError()
        }
    }

    fun tick() {
        // While paused, position keeps the last value read.
        if (playing) position = media?.currentPosition?.toLong() ?: 0L
    }

    fun seek(ms: Long) {
        if (media != null && !preparing) {
            // Position jumps to the target at once instead of waiting for the next tick.
            media?.seekTo(ms, MediaPlayer.SEEK_CLOSEST); position = ms
        }
    }

    fun stop() {
        media?.release()
        media = null
        source?.close()
        source = null
        playing = false
        preparing = false
        position = 0L
    }

    /**
     * This matches the condition under which seek acts.
     */
    val canSeek get() = media != null && !preparing
}
