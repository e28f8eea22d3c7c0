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
    @get:Rule val temp = TemporaryFolder()

    private fun writeFeedback(text: String) {
        click("Настройки")
        click("Написать разработчику")
        click("Сообщить о проблеме")
        act(SemanticsActions.SetText) { it(AnnotatedString(text)) }
    }

    @Test fun sendsFeedbackFromTheSettings() = Vendor(temp.root).use { vendor ->
        writeFeedback("Не пишет \"звук\"")
        click("Отправить")
        until { "Сообщение" !in texts() }
        val stored = vendor.feedback.readLines().single()
        for (field in listOf("\"app\":\"recorder\"", "\"version\":\"1.0\"", "\"category\":\"problem\"", "\"message\":\"Не пишет \\\"звук\\\"\"")) {
            assertTrue(stored, field in stored)
        }
    }

    @Test fun aFailedSendKeepsTheDialogForARetry() {
        writeFeedback("Привет")
        click("Отправить")
        until { "Не удалось отправить. Проверьте интернет и попробуйте ещё раз." in texts() }
        Vendor(temp.root).use { vendor ->
            click("Повторить попытку")
            until { "Сообщение" !in texts() }
            assertTrue(vendor.feedback.readText().contains("\"message\":\"Привет\""))
        }
    }

    private fun release(json: String) = File(temp.root, "updates").apply { mkdirs() }.resolve("recorder.json").writeText(json)

    /** Reopens the app and gives its check of the site time to finish: no prompt comes. */
    private fun reopenWithoutPrompt() {
        reopen()
        repeat(75) { idle(); Thread.sleep(20) }
        assertFalse(texts().any { "Доступно обновление" in it })
    }

    @Test fun promptsOnlyForANewerVersionOfThisApp() = Vendor(temp.root).use {
        // The check at the start found no server; each new screen asks again until a reply is usable.
        release("""{"packageName": "ru.other.app", "versionName": "9.0", "versionCode": 9}""")
        reopenWithoutPrompt()
        release("""{"packageName": "ru.calmedor.recorder", "versionName": """)
        reopenWithoutPrompt()
        release("""{"packageName": "ru.calmedor.recorder", "versionName": "1.0", "versionCode": 1}""")
        reopenWithoutPrompt()
        // That reply counted as today's check.
        release("""{"packageName": "ru.calmedor.recorder", "versionName": "1.1", "versionCode": 2}""")
        reopenWithoutPrompt()
    }

    @Test fun opensTheProgramsPageForANewerVersion() = Vendor(temp.root).use {
        release("""{"packageName": "ru.calmedor.recorder", "versionName": "1.1", "versionCode": 2}""")
        reopen()
        until { "Версия 1.1 доступна на сайте ВЕНДОР." in texts() }
        click("Скачать")
        val page = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://apps.vendor.example/studio/programs/recorder/", page.dataString)
        assertFalse("Доступно обновление" in texts())
    }
}
