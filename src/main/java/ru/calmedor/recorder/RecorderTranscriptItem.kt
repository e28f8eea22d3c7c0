/*
 * Wraps Transcript as a list item, forwarding the note, speech work info, recording flag and
 * current revision.
 */
package ru.calmedor.recorder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.work.WorkInfo

private class RecorderTranscriptItem(
    private val note: VoiceNote,
    private val speech: WorkInfo?,
    private val recording: Boolean,
    private val revisionState: State<Int>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Reading revisionState.value here makes this item recompose when the revision changes.
        Transcript(
            note,
            revisionState.value,
            speech,
            recording
        )
    }
}
