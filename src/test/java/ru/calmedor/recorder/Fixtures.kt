package ru.calmedor.recorder

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource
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
