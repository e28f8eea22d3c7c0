/*
 * Records through the real flow: tap the button, run the microphone service that it starts, write
 * ADTS frames into the part, and stop from the notification's action. Clips are named by their
 * number and their length in milliseconds. The tests check these names from frame counts: each
 * frame holds 1024 samples at 44.1 kHz, about 23.2 ms.
 */
package ru.calmedor.recorder

import android.content.Intent
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/** Jobs 2-5: record, stop, append, list; the denied microphone, a too short part, recovery. */
class RecordingTest : AppTest() {
    @Test fun recordsStopsAndAppends() {
        grantMicrophone()
        val part = record("Новая запись", 100)
        val note = app.session.value!!.note
        // The first part of a new note is numbered 1 and stays pending until the recording stops.
        assertTrue(part.name, part.name == "0000000001.pending")
        // The note screen shows the recording's own running time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65))
        idle()
        // The loop ticks on real time; the idling while it waits adds under a second.
        until { "1:05" in texts() || "1:06" in texts() }
        stop()
        val dir = part.parentFile!!
        // 100 frames last 100 × 1024 / 44100 s, which is 2321.99 ms and is cut to 2321 in the
        // name; the file keeps all 100 frames of 120 bytes, 12,000 bytes.
        assertEquals(listOf("0000000001-2321.aac"), dir.list()!!.filter { it.endsWith(".aac") })
        assertEquals(12_000L, File(dir, "0000000001-2321.aac").length())
        assertTrue("0:02  ·  1 фрагмент" in texts())

        record("Дозаписать", 50)
        stop()
        // The appended 50 frames become clip 2 of 1160 ms, in the same note's folder.
        assertEquals(listOf("0000000001-2321.aac", "0000000002-1160.aac"), dir.list()!!.filter { it.endsWith(".aac") }.sorted())
        assertTrue("0:03  ·  2 фрагмента" in texts())
        assertEquals(note, app.library.list().single().id)
    }

    @Test fun listsNewestFirstAndMarksTheRecordingNote() {
        grantMicrophone()
        val old = app.library.create()
        app.library.rename(old, "Старая")
        // Backdating the title file and calling changed() puts this note last in the newest-first
        // list.
        File(app.filesDir, "recordings/$old/title").setLastModified(1_000L)
        app.library.changed()
        record("Новая запись", 10)
        back()
        val rows = app.loadNotes().map { it.title }
        assertEquals("Старая", rows.last())
        // The recording note's part is still pending and is not a clip yet, so its row shows zero
        // time and zero clips.
        until { "Идёт запись · 0:00  ·  0 фрагментов" in texts() }
        assertTrue("Старая" in texts())
        stop()
    }

    @Test fun deniedMicrophoneToastsAndStartsNothing() {
        click("Новая запись")
        val request = shadowOf(activity).lastRequestedPermission
        // Every requested permission is answered with -1, PackageManager's denied value.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { -1 })
        idle()
        assertEquals("Разрешите микрофон в настройках приложения, чтобы записать голос.", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(app).nextStartedService)
        assertTrue(app.library.list().isEmpty())
    }

    @Test fun tooShortPartIsDroppedAndLeftoversRecovered() {
        grantMicrophone()
        val part = record("Новая запись", 0)
        // Half of one frame is not a whole frame, so finishing the part finds nothing to keep.
        part.appendBytes(adts(1).copyOf(60))
        stop()
        assertEquals("Фрагмент слишком короткий. Попробуйте ещё раз.", ShadowToast.getTextOfLatestToast())
        assertFalse(part.exists())
        // A part left by an interrupted recording is finished when the app starts.
        part.writeBytes(adts(3))
        app.onCreate()
        until { !part.exists() }
        // 3 frames are 69.66 ms, cut to 69.
        assertTrue(File(part.parentFile, "0000000001-69.aac").isFile)
    }

    @Test fun repeatedRecordIsIgnoredAndErrorsEndTheRecording() {
        grantMicrophone()
        record("Новая запись", 5)
        val session = app.session.value
        val other = app.library.create()
        fun command(note: String) = Intent(app, MicService::class.java).setAction("record").putExtra("note", note)
        // This command reaches the already running service with a new start id; it must neither
        // change the session nor open a part in the other note.
        service!!.withIntent(command(other)).startCommand(0, 2)
        idle()
        assertEquals(session, app.session.value)
        assertTrue(File(app.filesDir, "recordings/$other").list()!!.none { it.endsWith(".pending") })
        stop()
        // A note removed before its recording starts ends in the error message.
        app.library.remove(other)
        Robolectric.buildService(MicService::class.java, command(other)).create().startCommand(0, 1)
        until { ShadowToast.shownToastCount() > 0 }
        assertEquals("Запись прервана. Проверьте микрофон и свободное место.", ShadowToast.getTextOfLatestToast())
        assertEquals(null, app.session.value)
    }
}
