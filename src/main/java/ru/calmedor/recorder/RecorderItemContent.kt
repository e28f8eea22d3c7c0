/*
 * Renders one notes-list row from its index: the item, cast to VoiceNote, becomes a one-line
 * ellipsized title, a status line, a mic icon and a trailing divider; tapping stores the note id
 * in selectedState.
 */
package ru.calmedor.recorder

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow

class RecorderItemContent(
    private val items: List<Any?>,
    private val selectedState: MutableState<String?>,
    private val sessionState: State<Session?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is out of range or the item is not a VoiceNote.
        val note = items[index] as VoiceNote
        // The status shows the recording text only when the session's note matches this id; a null
        // session shows durationLabel().
        ListItem(
            headlineContent = { Text(note.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            modifier = Modifier.clickable { selectedState.value = note.id },
            supportingContent = {
                Text(
                    if (sessionState.value?.note == note.id) "Идёт запись" else note.durationLabel()
                )
            },
            leadingContent = { Icon(painterResource(R.drawable.ic_mic), null) }
        )
        HorizontalDivider()
    }
}
