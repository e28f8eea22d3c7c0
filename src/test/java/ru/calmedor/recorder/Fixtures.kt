package ru.calmedor.recorder

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ContentProviderController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * What Android does at process start and Robolectric leaves to the test: it creates the content
 * providers that the manifest declares (WorkManager's start-up among them).
 */
class ManifestProviders : ExternalResource() {
    override fun before() {
        // Each test is a new process: the start-up and WorkManager instances of an earlier test are let go.
        for ((type, field) in listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDelegatedInstance", WorkManagerImpl::class.java to "sDefaultInstance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // Compose's main dispatcher outlives it. A callback that it posted from another thread
        // after the last test's end went with the old main looper and would leave it waiting for
        // ever, so it is woken: its queued work runs.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(main, false)
        }
        main.dispatch(EmptyCoroutineContext, Runnable {})
        val app = ApplicationProvider.getApplicationContext<Application>()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().forEach {
            ContentProviderController.of(Class.forName(it.name).getDeclaredConstructor().newInstance() as ContentProvider).create(it)
        }
    }
}

/** A server program run on its own, as `java SOURCE ARGS`; it is up once it prints "ready". */
open class ServerProcess(source: String, vararg args: String) : AutoCloseable {
    private val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, source, *args)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    private val output = process.inputStream.bufferedReader()

    init {
        check(output.readLine() == "ready") { "$source did not start" }
    }

    /** The next line that the server prints. */
    fun line(): String = output.readLine()

    override fun close() {
        process.outputStream.close()
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly().waitFor()
    }
}

private val keystore = System.getProperty("stub.dir") + "/server.p12"

/** The stub of the vendor's servers (stubs/VendorServer.java) over folders of [root]. */
class Vendor(root: File, val models: File = File(root, "models"), val updates: File = File(root, "updates"), val feedback: File = File(root, "feedback.log")) :
    ServerProcess("stubs/VendorServer.java", keystore, "changeit", models.apply { mkdirs() }.path, updates.apply { mkdirs() }.path, feedback.path)

/** One fixed reply to every request, for the error paths (src/test/servers/CannedServer.java). */
class Canned(status: Int, body: String, vararg headers: String) :
    ServerProcess("src/test/servers/CannedServer.java", keystore, "changeit", status.toString(), body, *headers)

/** [count] ADTS frames at 44.1 kHz mono, one raw block of 1024 samples each. */
fun adts(count: Int, size: Int = 120) = ByteArray(count * size).also { out ->
    for (i in 0 until count) {
        val header = intArrayOf(0xFF, 0xF1, 0x50, 0x40 or (size shr 11), (size shr 3) and 0xFF, ((size and 7) shl 5) or 0x1F, 0xFC)
        for (j in header.indices) out[i * size + j] = header[j].toByte()
    }
}

/**
 * The app from its start: the manifest's providers, then MainActivity as the launcher opens it,
 * its Compose roots (the activity's, dialogs', menus') read through Compose's test hook.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    @get:Rule val host = ManifestProviders()
    lateinit var activity: MainActivity
    val app get() = activity.application as RecorderApp
    var service: ServiceController<MicService>? = null
    private val roots = mutableListOf<ViewRootForTest>()

    private lateinit var controller: ActivityController<MainActivity>

    @Before fun launch() {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // Frames wait for the clock, so the popups' endless frame loops run a frame at a time.
        ShadowChoreographer.setPaused(true)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        idle()
    }

    /**
     * The activity is closed and the main looper drained before Robolectric clears the looper:
     * Compose's main dispatcher, shared by the tests, would otherwise wait for a dropped message.
     */
    @After fun release() {
        controller.pause().stop().destroy()
        val looper = shadowOf(Looper.getMainLooper())
        for (i in 0 until 300) {
            idle()
            if (looper.isIdle && looper.nextScheduledTaskTime == Duration.ZERO) break
        }
        ViewRootForTest.onViewCreatedCallback = null
    }

    /** Runs the main looper's due work and a few frames, each laid out as a traversal would. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun idle() = repeat(3) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17))
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private fun nodes() = roots.filter { it.view.isAttachedToWindow }.flatMap { it.semanticsOwner.rootSemanticsNode.all() }

    private fun SemanticsNode.words() =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts() = nodes().flatMap { it.words() }

    fun shown(text: String) = texts().any { text in it }

    /** The node showing [text], or described by it, in the newest window that has one. */
    fun node(text: String) = nodes().last { text in it.words() }

    fun enabled(text: String) = SemanticsProperties.Disabled !in node(text).config

    fun click(text: String) {
        node(text).config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** The value of [key] on the one node that has it. */
    fun <T> value(key: SemanticsPropertyKey<T>) = nodes().single { key in it.config }.config[key]

    fun <T : Function<Boolean>> act(action: SemanticsPropertyKey<AccessibilityAction<T>>, run: (T) -> Unit) {
        run(value(action).action!!)
        idle()
    }

    /** The app closed and opened again: the screen's effects start anew. */
    fun reopen() {
        controller.pause().stop().destroy()
        launch()
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /** Waits for work of other threads, idling the main looper in between. */
    fun until(condition: () -> Boolean) {
        for (i in 0..1000) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        error("still not so after 20 s: " + texts())
    }

    fun grantMicrophone() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)

    /** Taps [button], runs the service that it starts, and speaks [frames] ADTS frames into the part. */
    fun record(button: String, frames: Int): File {
        click(button)
        // WorkManager's foreground service may have been started too.
        val intent = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == MicService::class.java.name }
        service = Robolectric.buildService(MicService::class.java, intent).create().startCommand(0, 1)
        until { app.session.value != null }
        // MediaRecorder writes nothing here: the test is the microphone, into the part it records to.
        val part = app.library.nextPart(app.session.value!!.note)
        part.appendBytes(adts(frames))
        return part
    }

    /** Stops the recording from the notification's action, as the user does. */
    fun stop() {
        val controller = service!!
        val action = shadowOf(controller.get()).lastForegroundNotification.actions.single().actionIntent
        controller.withIntent(shadowOf(action).savedIntent).startCommand(0, 2)
        until { app.session.value == null }
        controller.destroy()
        idle()
    }
}

/** A file of [size] bytes, sparse where the file system allows. */
fun sized(file: File, size: Long) = file.apply { parentFile!!.mkdirs(); RandomAccessFile(this, "rw").use { it.setLength(size) } }

/** The model's three files at their sizes, as a phone that downloaded them has. */
fun placeModel(app: RecorderApp) = File(app.noBackupFilesDir, "gigaam-v2-2025-04-19").let { root ->
    sized(File(root, "LICENSE.txt"), 1070)
    sized(File(root, "tokens.txt"), 196)
    sized(File(root, "model.int8.onnx"), MODEL_SIZE)
}

const val MODEL_SIZE = 236457977L
