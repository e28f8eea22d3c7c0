/*
 * Fixed Russian texts for the app's buttons and dialogs, each emitted as a single Text composable.
 * The app tests find and tap controls by these exact strings, so a changed text must change there
 * too. playLabel shows the pause text while playing and the listen text otherwise.
 */
package ru.calmedor.recorder

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable fun newRecordingLabel() = Text("Новая запись")

// Shown while a session runs: the button opens it instead of starting another one.
@Composable fun openRecordingLabel() = Text("Открыть запись")

@Composable fun continueRecordingLabel() = Text("Дозаписать")

@Composable fun playLabel(playing: Boolean) = Text(if (playing) "Пауза" else "Слушать")

@Composable fun exportActionLabel() = Text("Сохранить аудиофайл")

@Composable fun renameActionLabel() = Text("Переименовать")

@Composable fun renameConfirmLabel() = Text("Сохранить")

@Composable fun renameCancelLabel() = Text("Отмена")

@Composable fun deleteActionLabel() = Text("Удалить")

@Composable fun deleteNoteLabel() = Text("Удалить заметку?")

@Composable fun deleteConfirmLabel() = Text("Удалить")

@Composable fun deleteCancelLabel() = Text("Отмена")

@Composable fun modelDownloadLabel() = Text("Скачать модель")

@Composable fun workCancelLabel() = Text("Отменить")
