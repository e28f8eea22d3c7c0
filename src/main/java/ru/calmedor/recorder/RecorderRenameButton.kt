/*
 * Confirm button for renaming: clicking renames the note in app.library to the typed title, then
 * sets renameState false.
 */
package ru.calmedor.recorder

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class RecorderRenameButton(
    private val app: RecorderApp,
    private val note: VoiceNote,
    private val titleState: MutableState<String>,
    private val renameState: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Blank or whitespace-only titles disable the button, so this click never passes one to
        // rename.
        TextButton(
            onClick = {
                app.library.rename(note.id, titleState.value)
                renameState.value = false
            },
            enabled = titleState.value.isNotBlank(),
            content = { renameConfirmLabel() }
        )
    }
}
