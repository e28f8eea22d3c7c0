/*
 * Drives the app through the AppTest helpers to check transcription and the model download. For
 * transcription, speak gives Robolectric's media extractor a decoded PCM track for a clip's file,
 * so the recognizer sees either silence or loud samples. Clearing the first clip's words file time
 * then shows whether a later transcription rewrote it. The download test first runs with no
 * server, then against Vendor, which serves a model-sized file that fails the check.
 */
package ru.calmedor.recorder

import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** Jobs 11 and 12: the model's download against the stub server, and transcription. */
class SpeechTest : AppTest() {
    @get:Rule val temp = TemporaryFolder()

    /** The phone's decoder: [seconds] of 16 kHz mono PCM for the clip, loud or silent. */
    private fun speak(clip: File, seconds: Int, loud: Boolean) {
        // Mono 16-bit PCM takes 2 bytes per sample, so one second at 16 kHz is 32 000 bytes; 20 s
        // gives 640 000.
        val pcm = ByteBuffer.allocate(seconds * 32_000).order(ByteOrder.LITTLE_ENDIAN)
        // Loud clips get a square wave, 20 samples at +16000 then 20 at -16000, and silent ones
        // get zeros; seconds × 16 000 shorts fill the buffer exactly.
        repeat(seconds * 16_000) { pcm.putShort(if (loud) (if (it % 40 < 20) 16_000 else -16_000).toShort() else 0) }
        // The track is keyed by the clip's absolute path, so only that file decodes; a clip
        // without a call here has no track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.absolutePath), MediaFormat.createAudioFormat("audio/mp4a-latm", 16_000, 1), pcm.array())
    }

    /**
     * single() fails unless the library holds exactly one recording; its clips list grows with
     * each "Дозаписать".
     */
    private fun clips() = app.library.list().single().clips

    @Test fun transcribesEachClipOnce() {
        placeModel(app)
        grantMicrophone()
        record("Новая запись", 40)
        stop()
        speak(clips()[0].file, 1, loud = false)
        click("Расшифровать")
        until { shown("Речь не распознана.") }
        // Silence leaves an empty words file rather than none.
        val first = clips()[0].words
        assertEquals("", first.readText())
        // A known time lets the second transcription prove it left this file alone.
        first.setLastModified(1_000L)

        record("Дозаписать", 40)
        stop()
        speak(clips()[1].file, 20, loud = true)
        click("Расшифровать дозапись")
        // The 20 s of loud samples come back as two pieces, 18000 ms and 2000 ms, adding up to the
        // whole clip.
        until { shown("[голос 18000 мс] [голос 2000 мс]") }
        assertFalse(shown("Речь не распознана."))
        assertEquals(1_000L, first.lastModified())
        assertEquals("[голос 18000 мс] [голос 2000 мс]", clips()[1].words.readText())
    }

    @Test fun showsTheWorkersFailure() {
        placeModel(app)
        grantMicrophone()
        record("Новая запись", 40)
        stop()
        // No decoder takes this clip.
        click("Расшифровать")
        // Without a track from speak, the decoder fails, and the worker's own message reaches the
        // screen.
        until { shown("Unsupported audio format: В файле нет аудио-дорожки") }
        assertTrue("Расшифровать" in texts())
        // A failed transcription writes no words file and leaves the button for another try.
        assertFalse(clips()[0].words.exists())
    }

    @Test fun downloadsTheModelWithProgressAndChecks() {
        val root = File(app.noBackupFilesDir, "gigaam-v2-2025-04-19")
        // Only the model file is missing; the two small files already sit at their sizes.
        sized(File(root, "LICENSE.txt"), 1070)
        sized(File(root, "tokens.txt"), 196)
        click("Настройки")
        click("Скачать модель")
        // No server runs yet, so the first attempt fails on the connection.
        until { shown("Связь с сервером прервалась. Проверьте интернет и продолжите загрузку.") }
        Vendor(temp.root).use { vendor -> downloadFromTheStub(vendor, root) }
    }

    private fun downloadFromTheStub(vendor: Vendor, root: File) {
        // The stub can only serve a file of the model's size that is not the model.
        sized(File(vendor.models, "model.int8.onnx"), MODEL_SIZE)
        click("Скачать модель")
        until { texts().any { Regex("Загрузка модели · \\d+ %").matches(it) } }
        // A cancelled download is no failure.
        click("Отменить")
        until { "Скачать модель" in texts() }
        // The cancel must not show either error message.
        assertFalse(shown("Связь с сервером") || shown("Загрузка прервалась"))
        click("Скачать модель")
        until { shown("Файл не прошёл проверку. Скачайте модель ещё раз.") }
        // The partial .part file is removed after the failed check.
        assertFalse(File(root, "model.int8.onnx.part").exists())
        assertTrue("Скачать модель" in texts())

        // Once the files are there at their sizes, the model counts as installed.
        sized(File(root, "model.int8.onnx"), MODEL_SIZE)
        // Leaving and reopening the settings makes the screen re-read the installed state.
        back()
        click("Настройки")
        assertTrue("Модель установлена" in texts())
    }
}
