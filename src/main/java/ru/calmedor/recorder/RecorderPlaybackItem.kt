/*
 * Wraps Playback for a note as a list item, passing the player through.
 */
package ru.calmedor.recorder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class RecorderPlaybackItem(
    private val note: VoiceNote,
    private val player: NotePlayer,
    private val recording: Boolean
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Playback gets true only when not recording.
        Playback(note, player, !recording)
    }
}
