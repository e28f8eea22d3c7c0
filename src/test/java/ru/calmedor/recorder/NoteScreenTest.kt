package ru.calmedor.recorder

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertRangeInfoEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Jobs 6-10: open a note and go back, play, export, rename, delete. */
class NoteScreenTest : AppTest() {
    /** A note with a clip of [frames] frames for each count, made by the library as a recording does. */
    private fun note(title: String, vararg frames: Int): String {
        val id = app.library.create()
        app.library.rename(id, title)
        for (count in frames) app.library.nextPart(id).apply { writeBytes(adts(count)) }.let(app.library::finish)
        until { compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
        return id
    }

    private fun menu(item: String) {
        compose.onNodeWithContentDescription("Действия").performClick()
        text(item).performClick()
        compose.waitForIdle()
    }

    private fun dialogButton(label: String) = compose.onNode(hasText(label) and hasAnyAncestor(isDialog()))

    @Test fun opensANoteAndGoesBack() {
        note("Встреча", 100)
        text("Встреча").performClick()
        text("0:02  ·  1 фрагмент").assertIsDisplayed()
        text("Слушать").assertIsDisplayed()
        text("Скачать модель").assertExists()
        compose.onNodeWithContentDescription("Назад").performClick()
        text("Заметки").assertIsDisplayed()
        // Back closes the settings first; then it is the system's.
        compose.onNodeWithContentDescription("Настройки").performClick()
        text("Распознавание речи").assertIsDisplayed()
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        text("Заметки").assertIsDisplayed()
        text("Встреча").performClick()
        compose.waitForIdle()
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        text("Заметки").assertIsDisplayed()
        assertFalse(compose.activity.isFinishing)
        compose.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(compose.activity.isFinishing)
    }

    @Test fun playsPausesAndSeeksOverAllClips() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(JoinedAudio(emptyList())), ShadowMediaPlayer.MediaInfo(3481, 0))
        note("Встреча", 100, 50)
        text("Встреча").performClick()
        text("Слушать").performClick()
        compose.waitForIdle()
        text("Пауза").performClick()
        val slider = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        slider.performSemanticsAction(SemanticsActions.SetProgress) { it(2000f) }
        slider.assertRangeInfoEquals(ProgressBarRangeInfo(2000f, 0f..3481f))
        text("Слушать").performClick()
        text("Пауза").assertIsDisplayed()
    }

    @Test fun playbackFailureToasts() {
        note("Встреча", 100)
        text("Встреча").performClick()
        text("Слушать").performClick()
        compose.waitForIdle()
        assertEquals("Не удалось воспроизвести запись", ShadowToast.getTextOfLatestToast())
        text("Слушать").assertIsDisplayed()
    }

    @Test fun exportsEveryClipInOrder() {
        val id = note("Встреча", 100, 50)
        text("Встреча").performClick()
        menu("Сохранить аудиофайл")
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        assertEquals("audio/aac", picker.intent.type)
        assertEquals("Встреча.aac", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        val uri = Uri.parse("content://documents/export.aac")
        val out = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(uri, out)
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Аудиофайл сохранён", ShadowToast.getTextOfLatestToast())
        val clips = app.library.read(id)!!.clips.map { it.file.readBytes() }
        assertArrayEquals(clips[0] + clips[1], out.toByteArray())

        // A note without clips can't be exported.
        compose.onNodeWithContentDescription("Назад").performClick()
        note("Пустая")
        text("Пустая").performClick()
        menu("Сохранить аудиофайл")
        ShadowToast.reset()
        shadowOf(compose.activity).receiveResult(shadowOf(compose.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Не удалось сохранить аудиофайл", ShadowToast.getTextOfLatestToast())
    }

    @Test fun renamesWithATrimmedTitle() {
        val id = note("Встреча", 10)
        text("Встреча").performClick()
        menu("Переименовать")
        dialogButton("Сохранить").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement("   ")
        dialogButton("Сохранить").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement("  Планёрка ")
        dialogButton("Сохранить").assertIsEnabled().performClick()
        until { app.library.read(id)!!.title == "Планёрка" }
        text("Планёрка").assertIsDisplayed()
    }

    @Test fun deletesANoteUnlessItIsRecorded() {
        grantMicrophone()
        record("Новая запись", 10)
        val id = app.session.value!!.note
        menu("Удалить")
        text("Удалить заметку?").assertIsDisplayed()
        dialogButton("Удалить").assertIsNotEnabled()
        dialogButton("Отмена").performClick()
        stop()
        menu("Удалить")
        dialogButton("Удалить").assertIsEnabled().performClick()
        compose.waitForIdle()
        assertFalse(File(app.filesDir, "recordings/$id").exists())
        text(compose.activity.getString(R.string.no_notes)).assertIsDisplayed()
    }
}
