package ru.calmedor.recorder

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 1, and the README's start: the app as the launcher opens it, with the stub server up. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule(order = 0) val host = ManifestProviders()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun opensTheNotesScreen() {
        val vendor = Vendor(File("target/start-vendor"))
        File("stubs/updates/recorder.json").copyTo(File(vendor.updates, "recorder.json"), true)
        vendor.use {
            compose.waitForIdle()
            val texts = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().texts()
            println("Screen texts: $texts")
            val shot = File("target/start.png")
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${shot.absolutePath}")
            val res = compose.activity.resources
            for (text in listOf(res.getString(R.string.app_name), res.getString(R.string.notes_title), res.getString(R.string.no_notes), "Новая запись")) {
                assertTrue(text, text in texts)
            }
            compose.onNodeWithContentDescription(res.getString(R.string.settings)).assertExists()
        }
    }
}
