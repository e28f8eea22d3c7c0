/*
 * Shows a note's heading: its title in semibold headline style, then a muted status line.
 */
package ru.calmedor.recorder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

private class RecorderNoteHeader(
    private val note: VoiceNote,
    private val recording: Boolean
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(
            note.title,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.headlineMedium
        )
        // The status follows the recording flag passed in, not a session lookup, so the caller
        // decides when the recording text replaces durationLabel().
        Text(
            if (recording) "Идёт запись" else note.durationLabel(),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
