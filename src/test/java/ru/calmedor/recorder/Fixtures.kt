package ru.calmedor.recorder

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.android.controller.ContentProviderController

/**
 * What Android does at process start and Robolectric leaves to the test: it creates the content
 * providers that the manifest declares (WorkManager's start-up among them).
 */
class ManifestProviders : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().forEach {
            ContentProviderController.of(Class.forName(it.name).getDeclaredConstructor().newInstance() as ContentProvider).create(it)
        }
    }
}

/** The stub of the vendor's servers (stubs/VendorServer.java), run in its own process. */
class Vendor(root: File) : AutoCloseable {
    val models = File(root, "models").apply { mkdirs() }
    val updates = File(root, "updates").apply { mkdirs() }
    val feedback = File(root, "feedback.log")
    private val process: Process

    init {
        val stub = System.getProperty("stub.dir")
        process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "stubs/VendorServer.java",
            "$stub/server.p12", "changeit", models.path, updates.path, feedback.path,
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        check(process.inputStream.bufferedReader().readLine() == "ready") { "the stub server did not start" }
    }

    override fun close() {
        process.outputStream.close()
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly().waitFor()
    }
}

/** [count] ADTS frames at 44.1 kHz mono, one raw block of 1024 samples each. */
fun adts(count: Int, size: Int = 120) = ByteArray(count * size).also { out ->
    for (i in 0 until count) {
        val header = intArrayOf(0xFF, 0xF1, 0x50, 0x40 or (size shr 11), (size shr 3) and 0xFF, ((size and 7) shl 5) or 0x1F, 0xFC)
        for (j in header.indices) out[i * size + j] = header[j].toByte()
    }
}

/** Every text of the screen, in tree order. */
fun SemanticsNode.texts(): List<String> =
    (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + children.flatMap { it.texts() }

/** The app from its start: the manifest's providers, then MainActivity as the launcher opens it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule(order = 0) val host = ManifestProviders()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    val app get() = compose.activity.application as RecorderApp
    var service: ServiceController<MicService>? = null

    fun text(text: String, substring: Boolean = false) = compose.onNodeWithText(text, substring)

    /** Waits for work of other threads, idling the main looper in between. */
    fun until(condition: () -> Boolean) {
        for (i in 0..1000) {
            compose.waitForIdle()
            if (condition()) return
            Thread.sleep(20)
        }
        error("still not so after 20 s")
    }

    fun grantMicrophone() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)

    /** Taps [button], runs the service that it starts, and speaks [frames] ADTS frames into the part. */
    fun record(button: String, frames: Int): File {
        text(button).performClick()
        compose.waitForIdle()
        service = Robolectric.buildService(MicService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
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
        compose.waitForIdle()
    }
}
