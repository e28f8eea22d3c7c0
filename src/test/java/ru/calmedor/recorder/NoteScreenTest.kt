/*
 * Drives the note screen the way a user would: each test builds notes through the library, opens
 * one from the list by its title, and then plays, exports, renames or deletes it. Notes are made
 * the way a recording finishes them, with a pending part filled with ADTS frames and then
 * finished, so clip names and durations follow the library's own rules. Results are read from
 * screen texts, toasts, the shadowed media player and content resolver, and the note folders under
 * recordings.
 */
package ru.calmedor.recorder

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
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
        // The list reloads on its own, so the helper waits until the title is on screen before any
        // test clicks it.
        until { title in texts() }
        return id
    }

    private fun menu(item: String) {
        click("Действия")
        click(item)
        // The menu holds the export entry, so that text vanishing means the menu has closed.
        until { "Сохранить аудиофайл" !in texts() }
    }

    @Test fun opensANoteAndGoesBack() {
        note("Встреча", 100)
        click("Встреча")
        // 100 frames make a 2321 ms clip, which shows as 0:02 with the singular clip word.
        assertTrue(texts().containsAll(listOf("Встреча", "0:02  ·  1 фрагмент", "Слушать", "Скачать модель")))
        click("Назад")
        assertTrue("Заметки" in texts())
        // Back closes the settings first; then it is the system's.
        click("Настройки")
        assertTrue("Распознавание речи" in texts())
        back()
        assertTrue("Заметки" in texts())
        click("Встреча")
        back()
        assertTrue("Заметки" in texts())
        assertFalse(activity.isFinishing)
        back()
        // With the list showing and no settings open, back is left to the system, which finishes
        // the activity.
        assertTrue(activity.isFinishing)
    }

    @Test fun playsPausesAndSeeksOverAllClips() {
        // 3481 ms is the sum of the two clips made below, 2321 ms for 100 frames and 1160 ms for
        // 50, so the player's duration and the slider's range agree.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(JoinedAudio(emptyList())), ShadowMediaPlayer.MediaInfo(3481, 0))
        note("Встреча", 100, 50)
        click("Встреча")
        click("Слушать")
        click("Пауза")
        // A seek to 2000 ms through the slider's accessibility action must come back unchanged as
        // the slider's value.
        act(SemanticsActions.SetProgress) { it(2000f) }
        val slider = value(SemanticsProperties.ProgressBarRangeInfo)
        assertEquals(2000f, slider.current)
        assertEquals(0f..3481f, slider.range)
        click("Слушать")
        assertTrue("Пауза" in texts())
        // At the end the note is ready to play again.
        until { "Слушать" in texts() }
        click("Слушать")
        assertTrue("Пауза" in texts())
    }

    @Test fun playbackFailureToasts() {
        note("Встреча", 100)
        click("Встреча")
        // No media info is registered in this test yet, so the first tap fails to play.
        click("Слушать")
        assertEquals("Не удалось воспроизвести запись", ShadowToast.getTextOfLatestToast())
        assertTrue("Слушать" in texts())
        // A failure while playing: the player is let go, and the next tap plays again.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(JoinedAudio(emptyList())), ShadowMediaPlayer.MediaInfo(3481, 0).apply { scheduleErrorAtOffset(1000, 1, 0) })
        ShadowToast.reset()
        click("Слушать")
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Не удалось воспроизвести запись", ShadowToast.getTextOfLatestToast())
        until { "Слушать" in texts() }
        click("Слушать")
        assertTrue("Пауза" in texts())
    }

    @Test fun exportsEveryClipInOrder() {
        val id = note("Встреча", 100, 50)
        click("Встреча")
        menu("Сохранить аудиофайл")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        assertEquals("audio/aac", picker.intent.type)
        assertEquals("Встреча.aac", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        val uri = Uri.parse("content://documents/export.aac")
        val out = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(uri, out)
        // The picker's answer is delivered as RESULT_OK with the registered URI, and the stream
        // registered for that URI collects what is exported.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Аудиофайл сохранён", ShadowToast.getTextOfLatestToast())
        val clips = app.library.read(id)!!.clips.map { it.file.readBytes() }
        // The export is the clips' bytes back to back in clip order, with nothing between them.
        assertArrayEquals(clips[0] + clips[1], out.toByteArray())

        // A note without clips can't be exported.
        click("Назад")
        note("Пустая")
        click("Пустая")
        menu("Сохранить аудиофайл")
        // The toast is reset only now, so the wait below sees the export's own result and nothing
        // earlier.
        ShadowToast.reset()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Не удалось сохранить аудиофайл", ShadowToast.getTextOfLatestToast())
    }

    @Test fun renamesWithATrimmedTitle() {
        val id = note("Встреча", 10)
        click("Встреча")
        menu("Переименовать")
        assertFalse(enabled("Сохранить"))
        // A title made only of spaces counts as empty, so the save button stays disabled.
        act(SemanticsActions.SetText) { it(AnnotatedString("   ")) }
        assertFalse(enabled("Сохранить"))
        act(SemanticsActions.SetText) { it(AnnotatedString("  Планёрка ")) }
        click("Сохранить")
        until { "Планёрка" in texts() }
        assertEquals("Планёрка", app.library.read(id)!!.title)
    }

    @Test fun deletesANoteUnlessItIsRecorded() {
        grantMicrophone()
        record("Новая запись", 10)
        val id = app.session.value!!.note
        menu("Удалить")
        assertTrue("Удалить заметку?" in texts())
        // While its note is being recorded, the delete confirmation stays disabled; only after
        // stop can the note go.
        assertFalse(enabled("Удалить"))
        click("Отмена")
        stop()
        menu("Удалить")
        click("Удалить")
        assertFalse(File(app.filesDir, "recordings/$id").exists())
        until { activity.getString(R.string.no_notes) in texts() }
    }
}
