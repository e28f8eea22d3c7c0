/*
 * Draws the recorder button's label: a stop or mic icon, an 8 dp gap, then text chosen by the
 * recording flag and by whether the note already has clips.
 */
package ru.calmedor.recorder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class RecorderButtonLabel(
    private val recording: Boolean,
    private val note: VoiceNote
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Icon(
            if (recording) Icons.Filled.Stop else Icons.Filled.Mic,
            null
        )
        Spacer(Modifier.width(8.dp))
        // There are three texts: the stop text while recording; otherwise the first-recording text
        // if note.clips is empty, else the append text.
        Text(
            if (recording) "Остановить" else if (note.clips.isEmpty()) "Записать" else "Дозаписать"
        )
    }
}
