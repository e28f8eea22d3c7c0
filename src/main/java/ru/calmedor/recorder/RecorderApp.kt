package ru.calmedor.recorder

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow

/** Состояние на весь процесс: библиотека заметок, идущая запись и её сообщения. */
class RecorderApp : Application() {
    val library by lazy { NoteLibrary(this) }
    val session = MutableStateFlow<Session?>(null)
    val recordingMessage = MutableStateFlow<String?>(null)
    // Completes once the parts left by an interrupted recording are finished, even if that fails.
    val recovered = CompletableDeferred<Unit>()

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("mic", "Запись", NotificationManager.IMPORTANCE_LOW))
        manager.createNotificationChannel(NotificationChannel("speech", "Расшифровка", NotificationManager.IMPORTANCE_LOW))
        thread {
            runCatching { library.recover() }
            recovered.complete(Unit)
        }
    }

    fun notification(channel: String, title: String): NotificationCompat.Builder =
        NotificationCompat.Builder(this, channel).setSmallIcon(R.drawable.ic_mic).setContentTitle(title)

    fun loadNotes() = library.list()
}

val Context.recorderApp get() = applicationContext as RecorderApp

/** The recorded note's id and the recording's start on the SystemClock.elapsedRealtime clock. */
data class Session(val note: String, val started: Long)
