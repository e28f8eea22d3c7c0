/*
 * Checks the feedback dialog and the update prompt against servers on this machine. Vendor works
 * from folders under temp.root: it stores feedback in its feedback file and serves the release
 * file that release writes. Canned gives every request one fixed reply, and line() returns the
 * body of the request it answered. A failed send must keep the dialog and reuse its ticket on
 * retry. The update check must prompt only for a newer version of this package, and only once a
 * reply has been usable.
 */
package ru.calmedor.recorder

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf

/** Jobs 13 and 14 against the stub of the vendor's servers: feedback and the update prompt. */
class VendorTest : AppTest() {
    /**
     * Its root is both Vendor's working folder and where release writes.
     */
    @get:Rule val temp = TemporaryFolder()

    private fun writeFeedback(text: String) {
        click("Настройки")
        click("Написать разработчику")
        click("Сообщить о проблеме")
        act(SemanticsActions.SetText) { it(AnnotatedString(text)) }
    }

    /**
     * readLines().single() proves the message was stored exactly once.
     */
    @Test fun sendsFeedbackFromTheSettings() = Vendor(temp.root).use { vendor ->
        writeFeedback("Не пишет \"звук\"")
        click("Отправить")
        until { "Сообщение" !in texts() }
        val stored = vendor.feedback.readLines().single()
        // The quotes in the message must arrive escaped as \" inside the JSON string.
        for (field in listOf("\"app\":\"recorder\"", "\"version\":\"1.0\"", "\"category\":\"problem\"", "\"message\":\"Не пишет \\\"звук\\\"\"")) {
            assertTrue(stored, field in stored)
        }
    }

    @Test fun failedSendsKeepTheDialogAndItsTicket() {
        val failed = "Не удалось отправить. Проверьте интернет и попробуйте ещё раз."
        writeFeedback("Привет")
        // Another ticket in the reply, then another status: each is a failure, and a retry sends the same ticket.
        val first = Canned(201, """{"ticket":"another"}""").use { server ->
            click("Отправить")
            // Both replies must count as failures: a 201 naming another ticket here, then a 500
            // with no body.
            server.line().also { until { failed in texts() } }
        }
        val second = Canned(500, "").use { server ->
            click("Повторить попытку")
            server.line().also { until { failed in texts() } }
        }
        val ticket = Regex("\"ticket\":\"(\\w+)\"")
        // Both attempts carry the same ticket, taken as the word characters in the request bodies.
        assertEquals(ticket.find(first)!!.groupValues[1], ticket.find(second)!!.groupValues[1])
        Vendor(temp.root).use { vendor ->
            click("Повторить попытку")
            until { "Сообщение" !in texts() }
            // Once a server accepts, the stored message holds that same ticket.
            assertEquals(ticket.find(first)!!.value, ticket.find(vendor.feedback.readText())!!.value)
        }
    }

    /**
     * Each call overwrites updates/recorder.json under the temporary root, creating the folder
     * first.
     */
    private fun release(json: String) = File(temp.root, "updates").apply { mkdirs() }.resolve("recorder.json").writeText(json)

    /** Reopens the app and gives its check of the site time to finish: no prompt comes. */
    private fun reopenWithoutPrompt() {
        reopen()
        // About 1.5 s of sleeping in 20 ms steps, with the main looper idled between them, gives
        // the check time to finish.
        repeat(75) { idle(); Thread.sleep(20) }
        assertFalse(texts().any { "Доступно обновление" in it })
    }

    @Test fun promptsOnlyForANewerVersionOfThisApp() {
        // The check at the start found no server; each new screen asks again until a reply is usable.
        assertFalse(app.getSharedPreferences("site_updates", 0).contains("checked"))
        // A redirect is not a usable reply, so it yields no prompt and no checked mark.
        Canned(302, "", "Location=https://apps.vendor.example/studio/updates/recorder.json").use { reopenWithoutPrompt() }
        Vendor(temp.root).use { newerOnlyOncePerDay() }
    }

    private fun newerOnlyOncePerDay() {
        // A release of another package gives no prompt.
        release("""{"packageName": "ru.other.app", "versionName": "9.0", "versionCode": 9}""")
        reopenWithoutPrompt()
        // Truncated JSON gives no prompt.
        release("""{"packageName": "ru.calmedor.recorder", "versionName": """)
        reopenWithoutPrompt()
        // The same version 1.0 is a usable reply without a newer release.
        release("""{"packageName": "ru.calmedor.recorder", "versionName": "1.0", "versionCode": 1}""")
        reopen()
        until { app.getSharedPreferences("site_updates", 0).contains("checked") }
        assertFalse(texts().any { "Доступно обновление" in it })
        // That reply counted as today's check.
        release("""{"packageName": "ru.calmedor.recorder", "versionName": "1.1", "versionCode": 2}""")
        reopenWithoutPrompt()
    }

    @Test fun opensTheProgramsPageForANewerVersion() = Vendor(temp.root).use {
        release("""{"packageName": "ru.calmedor.recorder", "versionName": "1.1", "versionCode": 2}""")
        reopen()
        until { "Версия 1.1 доступна на сайте ВЕНДОР." in texts() }
        click("Скачать")
        // Download starts a view intent for the program's page and closes the prompt.
        val page = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://apps.vendor.example/studio/programs/recorder/", page.dataString)
        assertFalse("Доступно обновление" in texts())
    }
}
