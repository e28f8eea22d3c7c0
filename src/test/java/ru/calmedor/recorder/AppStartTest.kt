/*
 * Starts the app with the stub vendor server running and prints what the first screen shows, as
 * text and as a PNG under target. It then checks that the notes screen's title, empty-list text,
 * settings entry and new-recording button are there.
 */
package ru.calmedor.recorder

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 1, and the README's start: the app as the launcher opens it, with the stub server up. */
class AppStartTest : AppTest() {
    @Test fun opensTheNotesScreen() {
        Vendor(File("target/start-vendor"), updates = File("stubs/updates")).use {
            idle()
            println("Screen texts: ${texts()}")
            val view = activity.window.decorView
            // The decor view is drawn into a bitmap of its own size, which the native graphics
            // mode of AppTest makes a real image.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val shot = File("target/start.png")
            shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${shot.absolutePath}")
            for (id in listOf(R.string.app_name, R.string.notes_title, R.string.no_notes, R.string.settings)) {
                assertTrue(activity.getString(id), activity.getString(id) in texts())
            }
            assertTrue("Новая запись" in texts())
        }
    }
}
