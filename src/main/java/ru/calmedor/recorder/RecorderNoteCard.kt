package ru.calmedor.recorder

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Card item for one note. It passes all screen state through to RecorderCardContent unchanged and
 * keeps no state of its own.
 */
private class RecorderNoteCard(
    private val note: VoiceNote,
    private val recording: Boolean,
    private val ctx: Context,
    private val targetState: MutableState<String?>,
    private val app: RecorderApp,
    private val selectedState: MutableState<String?>,
    private val player: NotePlayer,
    private val permission: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val elapsedState: MutableLongState,
    private val sessionState: State<Session?>
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope) {
        // The card background is the theme's primaryContainer color, and the content goes inside
        // as given.
        Card(
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
        ) {
            RecorderCardContent(
                note,
                recording,
                ctx,
                targetState,
                app,
                selectedState,
                player,
                permission,
                elapsedState,
                sessionState
            )
        }
    }
}
