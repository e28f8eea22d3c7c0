/*
 * Looks up a newer build of this app on a web server and, if one exists, shows a dialog offering
 * to open its download page. The effect skips the lookup within a day of the last successful one,
 * fetches the release JSON off the main thread through fetchRelease, and keeps the release in
 * state only when its code exceeds the installed one. That state alone drives the dialog, and
 * every button or dismissal clears it.
 */
package ru.calmedor.updates

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

@Composable
fun SiteUpdatePrompt(slug: String) {
    val context = LocalContext.current
    // One "checked" timestamp serves all slugs, so a check for any slug postpones the others.
    val prefs = remember { context.getSharedPreferences("site_updates", Context.MODE_PRIVATE) }
    val available = remember { mutableStateOf<Release?>(null) }
    // Keyed on slug, so the check reruns when the slug changes.
    LaunchedEffect(slug) {
        val now = System.currentTimeMillis()
        val current = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        // The site is asked at most once a day.
        if (now - prefs.getLong("checked", 0) in 0 until DAY) return@LaunchedEffect
        val release = withContext(Dispatchers.IO) { fetchRelease(slug, context) } ?: return@LaunchedEffect
        // Saved only after a release was parsed, so failed or rejected fetches are retried next
        // time.
        prefs.edit().putLong("checked", now).apply()
        if (release.code > current) available.value = release
    }
    available.value?.let { release ->
        AlertDialog(
            onDismissRequest = { available.value = null },
            confirmButton = {
                TextButton(onClick = {
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${BASE}programs/$slug/")))
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(context, "Откройте apps.vendor.example/studio в браузере", Toast.LENGTH_LONG).show()
                    }
                    available.value = null
                }) { Text("Скачать") }
            },
            dismissButton = { TextButton(onClick = { available.value = null }) { Text("Позже") } },
            title = { Text("Доступно обновление") },
            text = { Text("Версия ${release.name} доступна на сайте ВЕНДОР.") }
        )
    }
}

private suspend fun fetchRelease(slug: String, context: Context): Release? {
    return try {
    // BASE is https, so the cast holds; for slug "notes" the URL ends in updates/notes.json.
    val connection = URL("$BASE$UPDATES$slug.json").openConnection() as HttpsURLConnection
    try {
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        // With redirects off, a 3xx reply fails the 200 check below and yields null.
        connection.instanceFollowRedirects = false
        if (connection.responseCode != HttpsURLConnection.HTTP_OK) return null
        val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        // Rejects data published for another package; a missing key throws JSONException, which
        // becomes null.
        if (json.getString("packageName") != context.packageName) return null
        Release(json.getString("versionName"), json.getLong("versionCode"))
    } finally {
        connection.disconnect()
    }
} catch (e: IOException) {
    null
} catch (e: JSONException) {
    null
}
}

private const val BASE = "https://apps.vendor.example/studio/"
private const val UPDATES = "updates/"
private const val DAY = 86_400_000L
