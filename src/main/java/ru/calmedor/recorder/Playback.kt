package ru.calmedor.recorder

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay

/**
 * Play/pause and a position slider over the note's duration. The position is refreshed while
 * playing; everything is disabled when [enabled] is false.
 */
@Composable
fun Playback(note: VoiceNote, player: NotePlayer, enabled: Boolean) {
    LaunchedEffect(player.playing) {
        while (player.playing) {
            player.tick()
            delay(250L)
        }
    }
    Column {
        OutlinedButton({ player.toggle(note) }, enabled = enabled) { playLabel(player.playing) }
        Slider(
            value = player.position.coerceIn(0L, note.duration).toFloat(),
            onValueChange = { player.seek(it.toLong()) },
            enabled = enabled && player.canSeek,
            valueRange = 0f..note.duration.coerceAtLeast(1L).toFloat(),
        )
    }
}
