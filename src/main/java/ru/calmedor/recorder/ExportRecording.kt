/*
 * Copies a voice note's clips back to back into a chosen document on the IO dispatcher, then
 * toasts the outcome; any thrown error counts as failure.
 */
package ru.calmedor.recorder

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Склеивает фрагменты заметки подряд в выбранный файл и сообщает о результате.
suspend fun exportRecording(
    app: RecorderApp,
    ctx: Context,
    uri: Uri,
    exportId: MutableState<String?>,
) {
    val ok = withContext(Dispatchers.IO) {
        runCatching {
            // A null id or a null read result fails here.
            val note = requireNotNull(exportId.value?.let(app.library::read))
            // No clips means failure before the target is opened.
            require(note.clips.isNotEmpty())
            // Mode wt truncates, so older content cannot trail the copy.
            requireNotNull(ctx.contentResolver.openOutputStream(uri, "wt")).use { o ->
                for (c in note.clips) FileInputStream(c.file).use { it.copyTo(o) }
            }
        }.isSuccess
    }
    ctx.tell(if (ok) "Аудиофайл сохранён" else "Не удалось сохранить аудиофайл")
}

fun Context.tell(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()
