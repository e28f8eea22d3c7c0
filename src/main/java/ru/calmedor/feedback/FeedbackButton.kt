/*
 * Shows a text button that opens a dialog where the user picks one of two categories and types a
 * message of up to 2000 characters, then posts them as JSON over HTTPS with the app slug, the
 * installed version name and a random ticket. The dialog fields live in Compose state, and any
 * change to the category or text replaces the ticket and clears the error, so a retry after a
 * failure resends the unchanged ticket. Sending runs on the IO dispatcher, and the result is
 * applied back on Main, closing the dialog on success or showing an error with a retry label
 * otherwise.
 */
package ru.calmedor.feedback

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import java.net.URL
import java.util.UUID

import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

/** Генерирует случайный ключ идемпотентности (UUID без дефисов). */
private fun newTicket(): String = UUID.randomUUID().toString().replace("-", "")

/**
 * Отправляет обратную связь на сервер одним POST-запросом с указанным [ticket].
 *
 * @return true, если сервер ответил 200/201 и вернул тот же ticket; false при другом коде ответа
 * или другом ticket. Сетевые ошибки и невалидный JSON в ответе пробрасываются вызывающему.
 */
private fun sendFeedback(slug: String, version: String, category: String, message: String, ticket: String): Boolean {
    // JSONObject escapes quotes and control characters in the user's message when it is serialized
    // to a string.
    val body = JSONObject()
        .put("app", slug)
        .put("version", version)
        .put("category", category)
        .put("message", message)
        .put("ticket", ticket)
        .toString()
    // The fixed-length mode below needs the byte length, not the character count: a 2000-character
    // Cyrillic message encodes to about 4000 UTF-8 bytes, since each Cyrillic letter takes two
    // bytes.
    val bytes = body.toByteArray(Charsets.UTF_8)

    // The cast holds because the URL uses the https scheme; the connection is created unconnected
    // and opens only when the output stream is requested.
    val conn = URL("https://feedback-service.example/api/feedback").openConnection() as HttpsURLConnection
    try {
        conn.apply {
            // Редиректы не выполняем: запрос уходит только на заданный адрес.
            instanceFollowRedirects = false
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Fixed-length streaming sends a Content-Length header and writes the body without
            // buffering it; writing a different number of bytes than declared makes the stream
            // throw.
            setFixedLengthStreamingMode(bytes.size)
        }
        // Requesting the output stream connects and sends the headers; use closes the stream,
        // which completes the body before the response code is read.
        conn.outputStream.use { it.write(bytes) }
        // Reading responseCode blocks until the status line arrives, bounded by the 10-second
        // connect timeout and 15-second read timeout.
        val code = conn.responseCode
        // Only 200 and 201 count as accepted; a 204 or any 4xx or 5xx returns false without the
        // body being read.
        if (code !in 200..201) return false
        // An empty or non-JSON body makes the JSONObject constructor throw, which the caller's
        // catch turns into false.
        val response = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        // Успех — только если сервер вернул тот же ticket.
        return JSONObject(response).optString("ticket") == ticket
    } finally {
        // Runs on every path, including the early return and thrown exceptions.
        conn.disconnect()
    }
}

/**
 * Кнопка обратной связи, готовая к включению в любой экран приложения.
 * Открывает диалог с выбором категории и полем сообщения.
 */
@Composable
fun FeedbackButton(
    slug: String,
    label: String = "Написать разработчику",
) {
    val context = LocalContext.current
    // The scope is tied to this composable, so leaving composition cancels a send that is still in
    // progress.
    val scope = rememberCoroutineScope()

    var showDialog by rememberSaveable { mutableStateOf(false) }
    // An empty category means nothing is chosen yet; canSend accepts only the two listed keys.
    var category by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf("") }
    // Ключ идемпотентности текущей попытки отправки. Обновляется при смене категории или текста.
    var ticket by rememberSaveable { mutableStateOf(newTicket()) }
    // Флаг идущей отправки — блокирует ввод и повторное нажатие.
    var sending by remember { mutableStateOf(false) }
    // Being saveable, failed keeps the error text and retry label across activity recreation.
    var failed by rememberSaveable { mutableStateOf(false) }

    TextButton(onClick = { showDialog = true }) { Text(label) }

    if (showDialog) {
        // Outside taps and back presses are ignored while sending.
        AlertDialog(
            onDismissRequest = { if (!sending) showDialog = false },
            title = { Text(label) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text("О чём хотите написать?")
                    Column(Modifier.selectableGroup()) {
                        // The keys are what gets sent as the category; the titles are only
                        // displayed.
                        listOf(
                            "problem" to "Сообщить о проблеме",
                            "suggestion" to "Предложить улучшение",
                        ).forEach { (key, title) ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 44.dp)
                                    .selectable(
                                        selected = category == key,
                                        enabled = !sending,
                                        role = Role.RadioButton,
                                        onClick = {
                                            if (category != key) {
                                                // Reselecting the already chosen option does
                                                // nothing, so the ticket changes only on an actual
                                                // switch.
                                                category = key
                                                ticket = newTicket()
                                                failed = false
                                            }
                                        },
                                    ),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // onClick is null so that the whole row handles the tap through
                                // selectable and acts as one radio item for accessibility.
                                RadioButton(selected = category == key, onClick = null, enabled = !sending)
                                Spacer(Modifier.width(10.dp))
                                Text(title)
                            }
                        }
                    }
                    OutlinedTextField(
                        value = message,
                        onValueChange = {
                            // Ограничиваем длину сообщения 2000 символами.
                            if (it.length <= 2000) {
                                // Input longer than 2000 characters is rejected whole, keeping the
                                // previous text; pasting that would bring the length to 2001
                                // leaves the field unchanged.
                                message = it
                                ticket = newTicket() // новое содержимое => новая попытка
                                failed = false
                            }
                        },
                        enabled = !sending,
                        label = { Text("Сообщение") },
                        supportingText = { Text("${message.length} / 2000") },
                        minLines = 3,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The error stays visible until the category or message is edited or send is
                    // pressed again.
                    if (failed) {
                        Text(
                            "Не удалось отправить. Проверьте интернет и попробуйте ещё раз.",
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
            confirmButton = {
                val canSend =
                    category in listOf("problem", "suggestion") && message.trim().isNotEmpty() && !sending

                TextButton(
                    onClick = {
                        sending = true
                        failed = false
                        // Одна попытка, без авто-повтора; при повторном нажатии уходит тот же ticket.
                        scope.launch(Dispatchers.IO) {
                            // Exceptions from the version lookup, the network or JSON parsing all
                            // collapse into false, so the UI distinguishes only success from
                            // failure.
                            val ok = try {
                                // A null versionName is sent as an empty string.
                                val version = context.packageManager
                                    .getPackageInfo(context.packageName, 0).versionName ?: ""
                                // The message is sent as typed, including surrounding whitespace;
                                // only the canSend check trims it.
                                sendFeedback(slug, version, category, message, ticket)
                            } catch (e: Exception) {
                                false
                            }
                            // State writes go back to the main thread; success hides the dialog
                            // but keeps the category and message, so reopening shows them, while
                            // failure sets failed, which switches the button label to the retry
                            // text.
                            launch(Dispatchers.Main) {
                                sending = false
                                if (ok) showDialog = false else failed = true
                            }
                        }
                    },
                    // Пока идёт отправка, кнопка заблокирована.
                    enabled = canSend,
                ) { Text(if (failed) "Повторить попытку" else "Отправить") }
            },
            dismissButton = {
                // Диалог нельзя закрыть, пока идёт отправка.
                TextButton(onClick = { showDialog = false }, enabled = !sending) { Text("Отмена") }
            },
        )
    }
}
