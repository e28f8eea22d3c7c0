/*
 * Checks the pieces that the app tests rely on, each called directly without the UI. These are the
 * ADTS frame scan, the library's numbering, finishing and recovery, reads across joined clips, the
 * clock and plural labels, transcript joining, the audio preprocessor, the model download checks
 * and the core types' small rules. Audio comes either from the adts fixture, made of 120-byte
 * frames of 1024 samples at 44.1 kHz, or from PCM handed to Robolectric's shadowed media
 * extractor. Server replies come from the canned and stub server processes.
 */
package ru.calmedor.recorder

import android.media.MediaFormat
import androidx.test.core.app.ApplicationProvider
import com.calmedor.app.core.audio.WhisperAudioPreprocessor
import com.calmedor.app.core.domain.ai.TranscriptionException
import com.calmedor.app.core.domain.ai.YandexTranscriptionConfig
import com.calmedor.app.core.domain.model.WordTiming
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** The rules the jobs rest on, part by part (in the app tests' sandbox). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RulesTest {
    @get:Rule val temp = TemporaryFolder()
    private val app get() = ApplicationProvider.getApplicationContext<RecorderApp>()

    private fun file(bytes: ByteArray) = temp.newFile().apply { writeBytes(bytes) }

    @Test fun adtsScanCountsWholeFramesOfOneRate() {
        // Frames holds bytes, then milliseconds: 3 frames are 360 bytes and 3 × 1024 / 44100 s,
        // 69.66 ms, cut to 69.
        assertEquals(Adts.Frames(360, 69), Adts.scan(file(adts(3))))
        // A frame cut off at the end, a bad sync word, a rate change: the scan stops there.
        assertEquals(Adts.Frames(240, 46), Adts.scan(file(adts(3).copyOf(300))))
        // The second frame starts at byte 120, so a change there or just after it stops the scan
        // after the first frame: 120 bytes and 23 ms.
        assertEquals(Adts.Frames(120, 23), Adts.scan(file(adts(3).also { it[120] = 0 })))
        assertEquals(Adts.Frames(120, 23), Adts.scan(file(adts(3).also { it[122] = 0x60 })))
        // Two raw blocks in a frame count twice.
        assertEquals(Adts.Frames(120, 46), Adts.scan(file(adts(1).also { it[6] = 0xFD.toByte() })))
    }

    @Test fun libraryNumbersFinishesRecoversAndRenames() {
        val library = app.library
        val id = library.create()
        val dir = File(app.filesDir, "recordings/$id")
        File(dir, "0000000003-4520.aac").writeBytes(adts(1))
        // Numbering continues after the highest clip already in the folder, here 3.
        assertEquals("0000000004.pending", library.nextPart(id).name)
        // Finishing trims the partial frame and names the clip by its duration.
        val part = library.nextPart(id).apply { writeBytes(adts(2) + adts(1).copyOf(50)) }
        assertTrue(library.finish(part))
        assertEquals(240L, File(dir, "0000000004-46.aac").length())
        // 50 zero bytes hold no frame, so finishing reports false and deletes the pending file.
        assertFalse(library.finish(library.nextPart(id).apply { writeBytes(ByteArray(50)) }))
        assertFalse(File(dir, "0000000005.pending").exists())
        File(dir, "0000000005.pending").writeBytes(adts(1))
        // recover() finishes the pending part left here and names it as finish does: one frame, 23
        // ms.
        library.recover()
        assertTrue(File(dir, "0000000005-23.aac").isFile)

        // An id with a .. segment is rejected instead of being read.
        assertThrows(IllegalArgumentException::class.java) { library.read("../$id") }
        assertThrows(IllegalArgumentException::class.java) { library.rename(id, "  ") }
        library.rename(id, "  Встреча ")
        assertEquals("Встреча", library.read(id)!!.title)
    }

    @Test fun joinedAudioReadsAcrossClips() {
        val clips = listOf(file(ByteArray(100) { 1 }), file(ByteArray(150) { 2 })).map { Clip(it, 0) }
        val audio = JoinedAudio(clips)
        val buffer = ByteArray(60)
        // Offset 70 lies in the 100-byte first clip, so 30 bytes come from it and 30 from the
        // second.
        assertEquals(60, audio.readAt(70, buffer, 0, 60))
        assertArrayEquals(ByteArray(30) { 1 } + ByteArray(30) { 2 }, buffer)
        // The clips total 250 bytes: from 240 only 10 are left, at 250 the end gives -1, and a
        // zero-length read gives 0.
        assertEquals(10, audio.readAt(240, buffer, 0, 60))
        assertEquals(-1, audio.readAt(250, buffer, 0, 60))
        assertEquals(0, audio.readAt(250, buffer, 0, 0))
        audio.close()
        // An empty clip in between: the byte before it is the first clip's last.
        val gap = JoinedAudio(listOf(clips[0], Clip(file(ByteArray(0)), 0), clips[1]))
        assertEquals(1, gap.readAt(99, buffer, 0, 1))
        assertEquals(1.toByte(), buffer[0])
        gap.close()
    }

    @Test fun clockAndPluralLabels() {
        assertEquals("0:59", clock(59_000))
        // 3,725,000 ms is 1 h 2 min 5 s, which adds the hour field; a negative time shows as 0:00.
        assertEquals("1:02:05", clock(3_725_000))
        assertEquals("0:00", clock(-5_000))
        // The counts cover the three Russian plural forms: 1 and 21 take one ending, 2, 4 and 22
        // another, and 5, 11 and 14 the third. Only the word after the separator is compared.
        val words = listOf(1, 2, 4, 5, 11, 14, 21, 22).map { n ->
            VoiceNote("id", "t", 0, List(n) { Clip(File("x"), 0) }).durationLabel().substringAfter("  ·  ")
        }
        assertEquals(listOf("1 фрагмент", "2 фрагмента", "4 фрагмента", "5 фрагментов", "11 фрагментов", "14 фрагментов", "21 фрагмент", "22 фрагмента"), words)
    }

    @Test fun transcriptJoinsClipsByABlankLine() = runBlocking {
        val clips = (1..3).map { Clip(temp.newFile("$it.aac"), 0) }
        clips[0].words.writeText("раз")
        clips[1].words.writeText(" ")
        clips[2].words.writeText("три")
        // A clip whose words file is blank adds nothing, so the blank-line separator appears only
        // once.
        assertEquals("раз\n\nтри", VoiceNote("id", "t", 0, clips).transcript())
    }

    /** A clip that the phone decodes to [pcm], interleaved 16-bit samples. */
    private fun decoded(rate: Int, channels: Int, vararg pcm: Short) = temp.newFile().apply {
        // One byte makes the file exist; the decoded samples come from the track registered for
        // its path.
        writeBytes(byteArrayOf(1))
        val bytes = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { pcm.forEach { putShort(it) } }.array()
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(absolutePath), MediaFormat.createAudioFormat("audio/mp4a-latm", rate, channels), bytes)
    }

    @Test fun preprocessorDownmixesResamplesAndBatches() = runBlocking {
        val whisper = WhisperAudioPreprocessor()
        val stereo = whisper.loadAsWhisperWaveform(decoded(16_000, 2, 16_384, 0, -32_768, -32_768))
        // Each stereo pair is averaged and scaled to [-1, 1]: (16384 + 0) / 2 = 8192 gives 0.25,
        // and two samples of -32768 give -1.
        assertArrayEquals(floatArrayOf(0.25f, -1f), stereo, 0f)
        assertEquals(16_000, whisper.loadAsWhisperWaveform(decoded(44_100, 1, *ShortArray(44_100))).size)
        val batches = mutableListOf<Int>()
        whisper.forEachWaveformChunk(decoded(16_000, 1, *ShortArray(40_000)), 1) { batches += it.size }
        // 40,000 samples at 16 kHz are 2.5 s, handed over as batches of 16,000, 16,000 and 8,000.
        assertEquals(listOf(16_000, 16_000, 8_000), batches)
        assertThrows(TranscriptionException.InvalidAudio::class.java) { runBlocking { whisper.loadAsWhisperWaveform(File(temp.root, "none.aac")) } }
        // A path with no file and a track with no samples both end in InvalidAudio.
        assertThrows(TranscriptionException.InvalidAudio::class.java) { runBlocking { whisper.loadAsWhisperWaveform(decoded(16_000, 1)) } }
        Unit
    }

    @Test fun modelDownloadChecksWhatTheServerSends() {
        val files = ModelFiles(app)
        val root = File(app.noBackupFilesDir, "gigaam-v2-2025-04-19")
        fun install(): String? = runCatching { runBlocking { files.install { } } }.exceptionOrNull()?.message
        // A 200 to a request for the rest starts the file again.
        val present = listOf(sized(File(root, "LICENSE.txt"), 1070), sized(File(root, "tokens.txt"), 196))
        val part = sized(File(root, "model.int8.onnx.part"), MODEL_SIZE - 10)
        Canned(200, "0123456789").use { assertEquals("Загрузка прервалась. Нажмите, чтобы продолжить.", install()) }
        // The part, once MODEL_SIZE - 10 bytes, now holds only the 10 bytes sent; that is short of
        // the full file, so install reports an interrupted download.
        assertEquals("0123456789", part.readText())
        present.forEach(File::delete)
        Vendor(temp.newFolder()).use { vendor -> checksOfTheStubsFiles(files, root, vendor, ::install) }
    }

    private fun checksOfTheStubsFiles(files: ModelFiles, root: File, vendor: Vendor, install: () -> String?) {
        val license = File(vendor.models, "LICENSE.txt")
        // A longer file than expected fails; a shorter one stays as a partial to resume.
        license.writeBytes(ByteArray(2000))
        // 2000 bytes on the server against the 1070 expected are refused outright.
        assertEquals("Сервер вернул файл другого размера", install())
        license.writeBytes(ByteArray(500))
        File(root, "LICENSE.txt.part").delete()
        assertEquals("Загрузка прервалась. Нажмите, чтобы продолжить.", install())
        assertEquals(500L, File(root, "LICENSE.txt.part").length())
        // A 206 for another range fails its check.
        license.writeBytes(ByteArray(2000))
        // "Check failed." is the default message of Kotlin's check(), so this failing condition
        // has no message of its own.
        assertEquals("Check failed.", install())
        // A resumed file reports from where it was, and a hash mismatch deletes the partial.
        sized(File(root, "LICENSE.txt"), 1070)
        sized(File(root, "tokens.txt"), 196)
        val part = sized(File(root, "model.int8.onnx.part"), MODEL_SIZE - 10)
        sized(File(vendor.models, "model.int8.onnx"), MODEL_SIZE)
        val reported = mutableListOf<Int>()
        val error = runCatching { runBlocking { files.install { reported += it } } }.exceptionOrNull()
        assertEquals("Файл не прошёл проверку. Скачайте модель ещё раз.", error?.message)
        // The resume starts at MODEL_SIZE - 10 of MODEL_SIZE bytes, which is 99 as a whole
        // percent, and nothing more is reported before the hash check fails.
        assertEquals(listOf(99), reported)
        assertFalse(part.exists())
    }

    @Test fun coreTypesBehaveAsDocumented() {
        // Deferred mode gives the deferred tag even with the rc model, the rc model alone adds the
        // :rc suffix, and the default gives the plain general tag.
        assertEquals("deferred-general", YandexTranscriptionConfig(useRcModel = true, deferredMode = true).toModelTag())
        assertEquals("general:rc", YandexTranscriptionConfig(useRcModel = true).toModelTag())
        assertEquals("general", YandexTranscriptionConfig.DEFAULT.toModelTag())
        // The duration is the third number minus the second, and 0 when the end comes before the
        // start.
        assertEquals(0L, WordTiming("a", 500, 400).durationMs)
        assertEquals(100L, WordTiming("a", 300, 400).durationMs)
        assertEquals("Rate limited", TranscriptionException.RateLimited(null).message)
        assertEquals("Rate limited (retry in 30s)", TranscriptionException.RateLimited(30).message)
        assertEquals("Invalid audio: x", TranscriptionException.InvalidAudio("x").message)
        assertEquals("API key is not configured", TranscriptionException.MissingApiKey().message)
        assertEquals("Model download failed: x", TranscriptionException.ModelDownloadFailed("x").message)
    }
}
