/*
 * Builds the recorder's single Compose screen, which switches between the note list, one note's
 * details and the speech-model card. The switch depends on the model flag and selectedId. Notes
 * are reloaded on the IO dispatcher whenever the library revision changes. Recording goes through
 * a permission request and then a foreground MicService started with the note id. Transcription
 * and model download run as WorkManager unique work keyed by SpeechWorker.key, and their state
 * drives the progress, retry and cancel controls.
 */
package ru.calmedor.recorder

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.calmedor.feedback.FeedbackButton
import ru.calmedor.updates.SiteUpdatePrompt

/**
 * Hosts Recorder full-screen inside a dark Material 3 colour scheme.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface(modifier = Modifier.fillMaxSize()) { Recorder() }
            }
        }
    }
}

/**
 * Negative input is clamped to zero. Durations under an hour print as m:ss and longer ones as
 * h:mm:ss, so 65_000 gives "1:05" and 3_725_000 gives "1:02:05". Locale.ROOT keeps the digit
 * format independent of the device locale.
 */
fun clock(ms: Long): String {
    val seconds = ms.coerceAtLeast(0L) / 1000
    return if (seconds < 3600L) {
        String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
    } else {
        String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }
}

/**
 * The screen state is split two ways. The screen choice, the pending note and the dialog flags are
 * saveable, so they survive activity recreation. The notes list and the menu flag are plain
 * remember, so they reset on recreation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Recorder() {
    val ctx = LocalContext.current
    val app = ctx.recorderApp
    val scope = rememberCoroutineScope()
    // Every change of rev reloads the notes and, through Transcript, the shown transcript text.
    val rev by app.library.revision.collectAsStateWithLifecycle()
    val session by app.session.collectAsStateWithLifecycle()
    val error by app.recordingMessage.collectAsStateWithLifecycle()

    fun tell(text: String) = ctx.tell(text)

    // Each recording message is shown once and then cleared to null, so recomposition does not
    // repeat it. The relaunch caused by the null value does nothing because of the let.
    LaunchedEffect(error) {
        error?.let {
            tell(it)
            app.recordingMessage.value = null
        }
    }

    // The initial value is the running session's note, so opening the app during a recording lands
    // on that note.
    var selectedId by rememberSaveable { mutableStateOf(app.session.value?.note) }
    var model by rememberSaveable { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    var rename by rememberSaveable { mutableStateOf(false) }
    var delete by rememberSaveable { mutableStateOf(false) }
    // The list starts empty until the first load finishes. Meanwhile the list shows the no-notes
    // text, and a saved selectedId has no matching current.
    var notes by remember { mutableStateOf<List<VoiceNote>>(emptyList()) }
    LaunchedEffect(rev) {
        notes = withContext(Dispatchers.IO) { app.loadNotes() }
    }
    // current is null whenever selectedId is not among the loaded notes, for example before the
    // first load or after a removal.
    val current = notes.firstOrNull { it.id == selectedId }
    val playback = remember { NotePlayer { tell("Не удалось воспроизвести запись") } }
    // Keyed on Unit, so the player is handed to PlayerDisposer once and stays for the whole time
    // Recorder is composed.
    DisposableEffect(Unit) { PlayerDisposer(playback) }

    // The menu is always closed. The model screen is left first. Only from a note does back stop
    // playback and return to the list.
    fun back() {
        menu = false
        if (model) {
            model = false
        } else {
            playback.stop()
            selectedId = null
        }
    }

    // The handler is enabled only off the list. On the list, system back falls through to the
    // default behaviour.
    BackHandler(model || selectedId != null) { back() }

    // This is saveable because the permission result can arrive after the activity is recreated.
    // It still has to say which note to continue, and null means a new note.
    var pendingId by rememberSaveable { mutableStateOf<String?>(null) }

    fun startRecording(id: String?) {
        // A running session is opened instead of starting another one.
        if (app.session.value != null) {
            selectedId = app.session.value?.note
            return
        }
        playback.stop()
        // Any exception, whether from creating the note or starting the service, shows the
        // microphone message. selectedId is already set by then, so a freshly created note stays
        // selected after a failure.
        runCatching {
            val note = id ?: app.library.create()
            selectedId = note
            ctx.startForegroundService(
                Intent(ctx, MicService::class.java)
                    .setAction("record")
                    .putExtra("note", note)
            )
        }.onFailure {
            tell("Не удалось начать запись. Проверьте доступ к микрофону.")
        }
    }

    val permissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // Only the microphone grant decides. A denied notification permission does not block
        // recording.
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startRecording(pendingId)
        } else tell("Разрешите микрофон в настройках приложения, чтобы записать голос.")
    }

    // exportedId is saveable so the note being exported is still known after the document picker
    // returns, even across recreation. A cancelled picker yields a null uri and nothing runs.
    val exportedId = rememberSaveable { mutableStateOf<String?>(null) }
    val exporter = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("audio/aac")
    ) { uri ->
        if (uri != null) scope.launch { exportRecording(app, ctx, uri, exportedId) }
    }

    // record collects only the permissions still missing and then either starts at once or asks
    // for them. pendingId is stored first, so the permission callback continues the same note.
    fun record(id: String?) {
        pendingId = id
        val missing = buildList {
            if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                add(Manifest.permission.RECORD_AUDIO)
            }
            // The notification permission is requested only once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED &&
                !app.getSharedPreferences("ui", Context.MODE_PRIVATE).getBoolean("asked_notifications", false)
            ) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        if (missing.isEmpty()) startRecording(id)
        else {
            // The flag is written before the request is launched, so dismissing the dialog also
            // counts as the one allowed ask.
            if (Manifest.permission.POST_NOTIFICATIONS in missing) {
                app.getSharedPreferences("ui", Context.MODE_PRIVATE).edit()
                    .putBoolean("asked_notifications", true).apply()
            }
            permissions.launch(missing.toTypedArray())
        }
    }

    val workManager = remember(ctx) { WorkManager.getInstance(ctx) }
    // This is the unique work for the selected note's transcription. On the list, key(null) is the
    // same key that ModelCard watches for the model download.
    val work = workState(workManager, SpeechWorker.key(selectedId))
    // Renaming and deleting are blocked while the note is recorded or transcribed.
    val active = session?.note == selectedId && selectedId != null || work?.state?.isFinished == false

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when {
                            // The title is empty on a note's screen because its body shows the
                            // note title itself.
                            model -> stringResource(R.string.model_screen_title)
                            selectedId == null -> stringResource(R.string.app_name)
                            else -> ""
                        },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    if (model || selectedId != null) {
                        IconButton({ back() }) {
                            Icon(painterResource(R.drawable.ic_back), stringResource(R.string.back))
                        }
                    }
                },
                actions = {
                    if (!model && selectedId == null) IconButton({ model = true }) {
                        Icon(painterResource(R.drawable.ic_settings), stringResource(R.string.settings))
                    }
                    if (!model && current != null) {
                        Box {
                            IconButton({ menu = true }) {
                                Icon(painterResource(R.drawable.ic_more), stringResource(R.string.actions))
                            }
                            DropdownMenu(menu, { menu = false }) {
                                DropdownMenuItem(
                                    { exportActionLabel() },
                                    {
                                        menu = false
                                        // The id is stored before the picker opens because the
                                        // result callback gets only a uri. aacName is the
                                        // suggested file name.
                                        exportedId.value = current.id
                                        exporter.launch(current.aacName)
                                    },
                                    leadingIcon = {
                                        Icon(painterResource(R.drawable.ic_share), contentDescription = null)
                                    },
                                )
                                HorizontalDivider()
                                DropdownMenuItem(
                                    { renameActionLabel() },
                                    { menu = false; rename = true },
                                    enabled = !active,
                                    leadingIcon = {
                                        Icon(painterResource(R.drawable.ic_rename), contentDescription = null)
                                    },
                                )
                                // The menu item stays enabled even while the note is active. In
                                // that case the dialog's confirm button is the one disabled.
                                DropdownMenuItem(
                                    { deleteActionLabel() },
                                    { menu = false; delete = true },
                                    leadingIcon = {
                                        Icon(painterResource(R.drawable.ic_delete), contentDescription = null)
                                    },
                                )
                            }
                        }
                    }
                },
            )
        },
        bottomBar = {
            if (!model && selectedId == null) {
                BottomAppBar {
                    // record(null) creates a new note unless a session is running. In that case
                    // startRecording just opens the running note, which the label announces.
                    Button({ record(null) }, Modifier.fillMaxWidth()) {
                        if (session != null) openRecordingLabel() else newRecordingLabel()
                    }
                }
            }
        },
    ) { inner ->
        val padding = Modifier.fillMaxSize().padding(inner)
        // The branches are checked in order: model screen, then list, then detail. A selected id
        // with no loaded note renders an empty body.
        when {
            model -> LazyColumn(padding, contentPadding = PaddingValues(20.dp)) {
                item { ModelCard() }
                item { FeedbackButton("recorder") }
            }
            selectedId == null -> {
                LazyColumn(padding, contentPadding = PaddingValues(20.dp, 12.dp)) {
                    item {
                        Text(
                            stringResource(R.string.notes_title),
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    if (notes.isEmpty()) item {
                        Text(
                            stringResource(R.string.no_notes),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                    // Rows are keyed by note id, so list state follows notes when the order or
                    // contents change.
                    items(notes, key = { it.id }) { note ->
                        ListItem(
                            headlineContent = {
                                Text(note.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            },
                            supportingContent = {
                                Text(
                                    if (session?.note == note.id) {
                                        // Only the note under the running session gets the
                                        // recording label.
                                        stringResource(R.string.recording_progress, note.durationLabel())
                                    } else note.durationLabel()
                                )
                            },
                            modifier = Modifier.clickable { selectedId = note.id },
                        )
                    }
                }
            }
            current != null -> {
                val note = current
                // live is reset to zero for every new session. The effect recomputes elapsed time
                // from session.started every 500 ms, so a started value of 10_000 and a clock of
                // 75_400 shows "1:05". Without a session the effect returns at once, and a session
                // change cancels the loop.
                var live by remember(session) { mutableLongStateOf(0L) }
                LaunchedEffect(session) {
                    val started = session?.started ?: return@LaunchedEffect
                    while (true) {
                        live = SystemClock.elapsedRealtime() - started
                        delay(500L)
                    }
                }
                // isRecording is true only for the note under the session. Any other note gets a
                // button that records more into it.
                val isRecording = session?.note == note.id
                LazyColumn(
                    padding,
                    contentPadding = PaddingValues(20.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(
                                note.title,
                                style = MaterialTheme.typography.headlineSmall,
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                            Text(
                                note.durationLabel(),
                                style = MaterialTheme.typography.bodyMedium,
                                color = if (isRecording) {
                                    MaterialTheme.colorScheme.error
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                },
                            )
                        }
                    }
                    item {
                        if (isRecording) {
                            Text(clock(live), style = MaterialTheme.typography.headlineMedium)
                        } else {
                            Button({ record(note.id) }, Modifier.fillMaxWidth()) { continueRecordingLabel() }
                        }
                    }
                    // The player is shown only when there is audio, and playback is disabled while
                    // this note is recording.
                    if (note.clips.isNotEmpty()) item {
                        Playback(note, playback, !isRecording)
                    }
                    item { HorizontalDivider() }
                    // rev is passed on so the transcript text is reread after library changes.
                    item { Transcript(note, rev, work, isRecording) }
                }
            }
        }
    }

    SiteUpdatePrompt("recorder")
    // The edited value is remembered per note id, so switching notes restarts from that note's
    // title. Confirming needs non-blank text that differs from the current title.
    if (rename && current != null) {
        val note = current
        var value by rememberSaveable(note.id) { mutableStateOf(note.title) }
        AlertDialog(
            onDismissRequest = { rename = false },
            title = { renameActionLabel() },
            text = { OutlinedTextField(value, { value = it }, singleLine = true) },
            confirmButton = {
                TextButton(
                    enabled = value.isNotBlank() && value != note.title,
                    onClick = { app.library.rename(note.id, value); rename = false },
                ) { renameConfirmLabel() }
            },
            dismissButton = {
                TextButton({ rename = false }) { renameCancelLabel() }
            },
        )
    }
    // Confirming stops playback before the note is removed and then returns to the list. The
    // button stays disabled while the note records or is transcribed.
    if (delete && current != null) {
        val note = current
        AlertDialog(
            onDismissRequest = { delete = false },
            title = { deleteNoteLabel() },
            text = { Text("Аудиозапись «" + note.title + "» и её расшифровка будут удалены с телефона.") },
            confirmButton = {
                TextButton({
                    playback.stop()
                    app.library.remove(note.id)
                    delete = false
                    selectedId = null
                }, enabled = !active) {
                    deleteConfirmLabel()
                }
            },
            dismissButton = { TextButton({ delete = false }) { deleteCancelLabel() } },
        )
    }
}

/**
 * The fragment-count form follows Russian plural rules. 11..14 is checked first, so 1 and 21 give
 * фрагмент, 3 gives фрагмента, and 12 and 112 give фрагментов. The count follows the total
 * duration in clock format.
 */
internal fun VoiceNote.durationLabel(): String {
    val size = clips.size
    // Russian plural form of "fragment".
    val word = when {
        size % 100 in 11..14 -> "фрагментов"
        size % 10 == 1 -> "фрагмент"
        size % 10 in 2..4 -> "фрагмента"
        else -> "фрагментов"
    }
    return clock(duration) + "  ·  " + size + " " + word
}

/**
 * The flow is rebuilt only when the manager or key changes. Before its first emission the list is
 * empty, so the result is null. When nothing is running, the first finished entry is returned.
 */
@Composable
fun workState(manager: WorkManager, key: String): WorkInfo? {
    val flow = remember(manager, key) { manager.getWorkInfosForUniqueWorkFlow(key) }
    val infos by flow.collectAsStateWithLifecycle(emptyList())
    // A running job wins over finished ones.
    return infos.firstOrNull { !it.state.isFinished } ?: infos.firstOrNull()
}

/**
 * The screen shows the transcript text and then one status line, chosen in order. A missing or
 * downloading model shows ModelCard. A note without clips gets a hint. Running work for this note
 * shows progress. Otherwise, if any clip lacks its text file, the last failure and a transcribe
 * button appear.
 */
@Composable
internal fun Transcript(note: VoiceNote, rev: Int, work: WorkInfo?, active: Boolean) {
    val ctx = LocalContext.current
    val workManager = remember { WorkManager.getInstance(ctx) }
    // This is the model-download job under key(null), separate from work, which is this note's
    // transcription.
    val job = workState(workManager, SpeechWorker.key(null))
    val models = remember { ModelFiles(ctx) }
    val id = note.id
    // text is reset to blank when the note changes and filled in once the IO read finishes.
    var text by remember(id) { mutableStateOf("") }
    // done counts the clips whose text file exists. It is recomputed on every recomposition.
    val done = note.clips.count { it.words.exists() }
    LaunchedEffect(id, rev) { text = withContext(Dispatchers.IO) { note.transcript() } }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (text.isNotBlank()) SelectionContainer {
            Text(
                text,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // This appears only when every clip has been transcribed but the combined text is still
        // blank.
        if (done > 0 && done == note.clips.size && text.isBlank()) {
            Text("Речь не распознана.")
        }
        val working = job != null && !job.state.isFinished
        if (!models.ready || working) ModelCard()
        else if (note.clips.isEmpty()) {
            Text("Запишите голос, чтобы получить текст.")
        } else if (work != null && !work.state.isFinished) {
            WorkProgress(work, "Распознавание")
        } else if (done < note.clips.size) {
            if (work?.state == WorkInfo.State.FAILED) {
                Text(work.outputData.getString("error") ?: "Не удалось распознать речь")
            }
            OutlinedButton(
                { SpeechWorker.enqueue(ctx, note.id) },
                enabled = !active,
            ) {
                // With 3 clips of which 2 have text, done is 2, so the label offers transcribing
                // the new part. With none done, it offers a full transcription.
                Text(if (done == 0) "Расшифровать" else "Расшифровать дозапись")
            }
        }
    }
}

/**
 * Shows the model download state. A running job shows progress, an installed model shows a
 * confirmation, and otherwise the last failure message and a download button appear. ModelFiles is
 * created once per composition, and its ready flag is reread on each recomposition.
 */
@Composable
private fun ModelCard() {
    val ctx = LocalContext.current
    val manager = remember { WorkManager.getInstance(ctx) }
    val job = workState(manager, SpeechWorker.key(null))
    val models = remember { ModelFiles(ctx) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("GigaAM v2", style = MaterialTheme.typography.titleMedium)
        Text(
            "Русская речь · GigaChat Team, Сбер. Модель скачивается один раз. Аудио и текст остаются на телефоне.",
        )
        if (job != null && !job.state.isFinished) {
            WorkProgress(job, "Загрузка модели")
        } else if (models.ready) Text(
            "Модель установлена",
            color = MaterialTheme.colorScheme.primary,
        ) else {
            if (job?.state == WorkInfo.State.FAILED) {
                Text(job.outputData.getString("error") ?: "Загрузка прервалась")
            }
            OutlinedButton({ SpeechWorker.enqueue(ctx, null) }) { modelDownloadLabel() }
        }
    }
}

/**
 * A missing "percent" gives -1, which shows "label…" with an indeterminate bar. A value such as 42
 * shows "label · 42 %" and a bar at 0.42. Cancel stops the job by its id.
 */
@Composable
private fun WorkProgress(job: WorkInfo, label: String) {
    val progress = job.progress.getInt("percent", -1)
    val context = LocalContext.current
    Text(if (progress < 0) "$label…" else "$label · $progress %")
    if (progress < 0) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    } else {
        LinearProgressIndicator({ progress / 100f }, Modifier.fillMaxWidth())
    }
    TextButton({ WorkManager.getInstance(context).cancelWorkById(job.id) }) { workCancelLabel() }
}
