/*
 * Runs one background job per request, either a model download or the on-device transcription of
 * one note, both shown as a foreground notification with a cancel action. enqueue starts the job
 * under a unique name from key, so a repeat request while one is queued or running is ignored.
 * doWork picks the branch from the note input: the download sends its percentages to progress,
 * while transcribe feeds each pending clip through a speech recognizer and saves its text. A
 * shared process-wide mutex keeps two transcriptions from decoding at once, and any failure other
 * than cancellation becomes a failed result carrying a user-facing message.
 */
package ru.calmedor.recorder

import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.calmedor.app.core.audio.WhisperAudioPreprocessor
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineNemoEncDecCtcModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * A background worker: downloads the GigaAM v2 model when no note is given,
 * otherwise transcribes the note's clips on the device, one note at a time.
 */
class SpeechWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    private val app = context.recorderApp
    private val noteId = inputData.getString(KEY_NOTE)
    private val title =
        if (noteId == null) "Скачивание GigaAM v2" else "Расшифровка на телефоне"
    /**
     * Derived from the work id, so each worker run gets its own notification and later updates
     * replace it.
     */
    private val notificationId = id.hashCode()
    /**
     * Starts below any real percentage so the first report, even 0, is always published.
     */
    private var lastProgress = -1

    /**
     * A progress of -1 makes the initial notification indeterminate until a real percentage
     * arrives.
     */
    override suspend fun getForegroundInfo() =
        ForegroundInfo(notificationId, notification(-1), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            setForeground(getForegroundInfo())
            val files = ModelFiles(app)
            if (noteId == null) {
                files.install(::progress)
            } else {
                recognitionLock.withLock { transcribe(files, noteId) }
            }
            Result.success()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val message =
                when (e) {
                    is UnknownHostException,
                    is SocketTimeoutException,
                    is SocketException -> "Связь с сервером прервалась. Проверьте интернет и продолжите загрузку."
                    else -> e.localizedMessage ?: "Не удалось завершить. Попробуйте ещё раз."
                }
            // The message is cut to at most 400 characters before it goes into the output data
            // under KEY_ERROR.
            Result.failure(workDataOf(KEY_ERROR to message.take(400)))
        }
    }

    private suspend fun progress(pct: Int) {
        // Repeated percentages are dropped, so neither the progress data nor the notification is
        // re-posted for the same value.
        if (pct == lastProgress) return
        lastProgress = pct
        setProgress(workDataOf(KEY_PERCENT to pct))
        app.getSystemService(NotificationManager::class.java).notify(notificationId, notification(pct))
    }

    private suspend fun transcribe(files: ModelFiles, noteId: String) {
        // A missing model throws here, and doWork returns that text as the failure message.
        check(files.ready) { "Сначала скачайте GigaAM v2" }
        // A note that can no longer be read ends the work as a success with nothing done.
        val note = app.library.read(noteId) ?: return
        // Clips that already have a words file are skipped, so a rerun after failure or
        // cancellation continues with the rest.
        val pending = note.clips.filterNot { it.words.exists() }
        if (pending.isEmpty()) return
        val recognizer =
            OfflineRecognizer(
                config =
                    OfflineRecognizerConfig(
                        modelConfig =
                            OfflineModelConfig(
                                nemo =
                                    OfflineNemoEncDecCtcModelConfig(
                                        model = files.model.absolutePath,
                                    ),
                                numThreads = 2,
                                provider = "cpu",
                                tokens = files.tokens.absolutePath,
                            ),
                    ),
            )
        // Durations are in milliseconds; the floor of 1 avoids division by zero. With clips of
        // 30000 and 10000 ms, the second clip starts at 30000 * 99 / 40000 = 74%.
        val total = pending.sumOf { it.duration }.coerceAtLeast(1)
        var processed = 0L
        try {
            for (clip in pending) {
                // Percentages stay at 99 or below until every clip is saved, and only then is 100
                // reported.
                progress((processed * 99 / total).toInt())
                val words = mutableListOf<String>()
                var chunkDone = 0L
                // Decode the clip in 18-second chunks.
                WhisperAudioPreprocessor().forEachWaveformChunk(clip.file, 18) { samples ->
                    val stream = recognizer.createStream()
                    try {
                        // Pad chunks shorter than 3200 samples with silence.
                        stream.acceptWaveform(
                            samples.takeIf { it.size >= 3_200 } ?: samples.copyOf(3_200),
                            16_000,
                        )
                        // Each chunk is decoded in its own stream, so no recognizer state carries
                        // over between chunks.
                        recognizer.decode(stream)
                        recognizer.getResult(stream).text.trim().let {
                            if (it.isNotEmpty()) words.add(it)
                        }
                    } finally {
                        // Released in finally so a decoding error does not leave the stream
                        // allocated.
                        stream.release()
                    }
                    chunkDone += samples.size
                    // 16 samples per millisecond at 16 kHz.
                    val position =
                        processed +
                            (chunkDone / 16).coerceAtMost(clip.duration)
                    val pct = (position * 99 / total).toInt()
                    if (pct != lastProgress) {
                        lastProgress = pct
                        // Only the progress data is updated inside the chunk loop; the
                        // notification is refreshed by progress at each clip boundary.
                        setProgressAsync(workDataOf(KEY_PERCENT to pct))
                    }
                }
                // Texts of the non-empty chunks are joined with spaces and saved once the whole
                // clip is decoded.
                app.library.saveWords(clip, words.joinToString(" "))
                processed += clip.duration
            }
            progress(100)
        } finally {
            // The recognizer is released even if a clip fails or the work is cancelled.
            recognizer.release()
        }
    }

    companion object {
        private const val KEY_NOTE = "note"
        private const val KEY_PERCENT = "percent"
        private const val KEY_ERROR = "error"

        // Lets only one transcription run at a time.
        private val recognitionLock = Mutex()

        /**
         * All download requests share one name, while each note gets its own, so different notes
         * can be queued side by side.
         */
        fun key(note: String?) = if (note == null) "load-gigaam-v2" else "speech-$note"

        /**
         * Enqueues unique work for the note, or the model download when the
         * note is null. Work already queued under the same key is kept.
         */
        fun enqueue(context: Context, note: String?) {
            val request =
                OneTimeWorkRequestBuilder<SpeechWorker>()
                    .setInputData(workDataOf(KEY_NOTE to note))
                    .build()
            WorkManager
                .getInstance(context)
                .enqueueUniqueWork(key(note), ExistingWorkPolicy.KEEP, request)
        }
    }

    /**
     * A negative pct gives an indeterminate bar, and the cancel action cancels this worker by its
     * id.
     */
    private fun notification(pct: Int) =
        app
            .notification("speech", title)
            .setProgress(100, pct.coerceAtLeast(0), pct < 0)
            .addAction(
                0,
                "Отменить",
                WorkManager.getInstance(app).createCancelPendingIntent(id),
            ).build()
}
