/*
 * Downloads a fixed list of model files into the app's no-backup storage, resumes interrupted
 * downloads and accepts each file only after its SHA-256 matches. install walks the list in order
 * and skips files already at their listed size. For each remaining file it calls fetch to fill a
 * ".part" file, then hashes that file and renames it to its final name. Progress is an overall
 * percentage kept below 100 until every file is in place. ready compares only file lengths, so it
 * relies on install renaming a file only after its hash matched.
 */
package ru.calmedor.recorder

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class ModelFiles(context: Context) {
    private data class Asset(val name: String, val size: Long, val sha: String)
    private val root = File(context.noBackupFilesDir, "gigaam-v2-2025-04-19")
    private val assets = listOf(
        Asset("LICENSE.txt", 1070, "f00de6715714c7a63d08639cdbfaa40224eefc407302614bd19f1a8b98c875aa"),
        Asset("tokens.txt", 196, "17cc514451bcceac9c280068c71502f8448f99e9fb1456b8d0761651fd0392f2"), Asset("model.int8.onnx", 236457977, "d0ce4aef25f58d495781ee8f05320d9e51b821f47804e07aa6549b53a72f67e8")
    )
    val model get() = File(root, "model.int8.onnx")
    val tokens get() = File(root, "tokens.txt")
    /**
     * A missing file has length 0, so it counts as not ready.
     */
    val ready get() = assets.all { File(root, it.name).length() == it.size }

    suspend fun install(progress: suspend (Int) -> Unit) {
        root.mkdirs()
        val total = assets.sumOf { it.size }; var done = 0L
        assets.forEach { a ->
            val f = File(root, a.name)
            // A file already at its listed size is counted as done without being hashed again.
            if (f.length() == a.size) { done += a.size; return@forEach }
            val partial = File(root, a.name + ".part")
            // A part file longer than the listed size cannot be resumed, so it is deleted and the
            // download restarts from zero.
            if (partial.length() > a.size) partial.delete()
            val needed = a.size - partial.length()
            // Keep an 8 MiB safety margin on top of the bytes still to download
            if (root.usableSpace <= needed + 8L * 1024 * 1024) error("Освободите место для модели (226 МиБ)")
            // Example: after the two small files, done is 1266, and downloaded 118228621 gives
            // (118229887 × 99) / 236459243 = 49.
            if (needed > 0) fetch(a, partial) { downloaded -> progress((((done + downloaded) * 99) / total).toInt()) }
            // If the stream ended early, the short part file stays on disk so the next call
            // resumes from it.
            if (partial.length() != a.size) error("Загрузка прервалась. Нажмите, чтобы продолжить.")
            val sha = MessageDigest.getInstance("SHA-256")
            partial.inputStream().buffered().use { input ->
                val buffer = ByteArray(65_536)
                while (true) {
                    // Lets cancellation stop the hashing of the large file between buffers.
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer); if (read < 0) break
                    sha.update(buffer, 0, read)
                }
            }
            // After a mismatch the part file is deleted, so the next install downloads this file
            // from the start.
            if (sha.digest().joinToString("") { "%02x".format(it) } != a.sha) { partial.delete(); error("Файл не прошёл проверку. Скачайте модель ещё раз.") }
            if (!partial.renameTo(f)) error("Не удалось сохранить модель")
            done += a.size
        }
        progress(100)
    }

    private suspend fun fetch(asset: Asset, part: File, report: suspend (Long) -> Unit) {
        val offset = part.length()
        val con = URL(BASE + asset.name).openConnection() as HttpURLConnection
        try {
            // Identity encoding keeps the received byte counts equal to the file's bytes, which
            // the size checks below rely on.
            con.connectTimeout = 15_000; con.readTimeout = 35_000; con.instanceFollowRedirects = false; con.setRequestProperty("Accept-Encoding", "identity")
            // Resume an interrupted download from the end of the partial file
            if (offset > 0) con.setRequestProperty("Range", "bytes=$offset-")
            val resumed = when (con.responseCode) {
                // A 206 is accepted only if the range runs from offset to the file's last byte;
                // otherwise check throws.
                206 -> { check(con.getHeaderField("Content-Range") == "bytes $offset-${asset.size - 1}/${asset.size}"); true }
                // A 200 carries the whole body, so the part file is overwritten from its start and
                // counting restarts at 0.
                200 -> false
                else -> error("Сервер загрузки недоступен (${con.responseCode})")
            }
            var downloaded = if (resumed) offset else 0L
            con.inputStream.use { input ->
                FileOutputStream(part, resumed).use { output ->
                    val buffer = ByteArray(65_536)
                    while (true) {
                        currentCoroutineContext().ensureActive(); val n = input.read(buffer); if (n < 0) break
                        // The size is checked before writing, so the part file never grows past
                        // the listed size.
                        downloaded += n; if (downloaded > asset.size) error("Сервер вернул файл другого размера")
                        output.write(buffer, 0, n); report(downloaded)
                    }
                    // Syncs the written bytes to storage before install checks the length and the
                    // hash.
                    output.fd.sync()
                }
            }
        } finally { con.disconnect() }
    }

    companion object { const val BASE = "https://downloads.example/models/gigaam-v2/" }
}
