/*
 * Records from the microphone as a started service. A "record" intent with a "note" extra brings
 * the service to the foreground, waits for app recovery, opens a new part file and starts an AAC
 * recorder on it. Any other intent closes the recorder, passes the pending file to the library and
 * stops the service. Every command runs on the main thread under one mutex, so the recorder and
 * pending fields are changed by one command at a time.
 */
package ru.calmedor.recorder

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import com.calmedor.app.core.audio.AudioConfig
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MicService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Start and stop commands are handled one at a time.
    private val commands = Mutex()
    private var recorder: MediaRecorder? = null
    private var pending: File? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val note = intent?.getStringExtra("note")
        // Promotion happens before the coroutine is launched, so it does not wait behind the mutex
        // or recovery.
        if (intent?.action == "record" && note != null) promoteToForeground()
        scope.launch {
            commands.withLock {
                try {
                    recorderApp.recovered.await()
                    if (intent?.action != "record" || note == null) {
                        closeRecorder()
                        savePending()
                        // stopSelfResult stops the service only if no newer start command has
                        // arrived, so a record request queued after this stop keeps the service
                        // running.
                        stopSelfResult(startId)
                        return@launch
                    }
                    // A second record command while already recording is ignored, so the first
                    // note keeps the session.
                    if (recorder == null) start(note)
                } catch (_: Exception) {
                    closeRecorder()
                    // The save is wrapped so that a failure here still lets the message be set and
                    // the service be stopped.
                    runCatching { savePending() }
                    recorderApp.recordingMessage.value =
                        "Запись прервана. Проверьте микрофон и свободное место."
                    stopSelfResult(startId)
                }
            }
        }
        return START_NOT_STICKY
    }

    private suspend fun start(id: String) {
        val file = withContext(Dispatchers.IO) {
            val library = recorderApp.library
            library.recover()
            library.nextPart(id)
        }
        // pending is set before the recorder is prepared, so if setup throws, the catch block
        // still hands this part file to savePending.
        pending = file
        val recorder = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(this) else MediaRecorder()
        this.recorder = recorder
        recorder.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioSamplingRate(AudioConfig.SAMPLE_RATE_HZ)
            setAudioChannels(AudioConfig.CHANNEL_COUNT)
            setAudioEncodingBitRate(AudioConfig.BIT_RATE)
            setOutputFile(file.absolutePath)
            // A recorder error sends a "stop" intent back to this service, so the failure goes
            // through the normal save-and-stop path under the mutex.
            setOnErrorListener { _, _, _ -> startService(Intent(this@MicService, MicService::class.java).setAction("stop")) }
            prepare()
            start()
        }
        recorderApp.session.value = Session(id, SystemClock.elapsedRealtime())
    }

    private fun promoteToForeground() {
        val stop = PendingIntent.getService(
            this, 1, Intent(this, MicService::class.java).setAction("stop"),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notification = recorderApp.notification("mic", "АУЗАМ записывает голос")
            .setUsesChronometer(true)
            .addAction(0, "Остановить", stop)
            .build()
        startForeground(1, notification)
    }

    private suspend fun savePending() {
        val file = pending ?: return
        val saved = withContext(Dispatchers.IO) { recorderApp.library.finish(file) }
        pending = null
        recorderApp.session.value = null
        if (!saved) recorderApp.recordingMessage.value =
            "Фрагмент слишком короткий. Попробуйте ещё раз."
    }

    private fun closeRecorder() {
        recorder?.run {
            // Each call is wrapped on its own so that a failing stop still lets release run.
            runCatching { stop() }
            runCatching { release() }
        }
        recorder = null
    }

    override fun onDestroy() {
        // Cancelling the scope drops command coroutines that are still waiting for the mutex,
        // before the recorder is released.
        scope.cancel()
        closeRecorder()
        recorderApp.session.value = null
        super.onDestroy()
    }
}
