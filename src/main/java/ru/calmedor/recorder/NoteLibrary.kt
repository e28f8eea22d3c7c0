/*
 * Stores each voice note as a directory under the app's "recordings" folder, named by a UUID and
 * holding an atomically written "title" file plus numbered .aac clip files. Recording goes through
 * two steps: nextPart hands out a numbered ".pending" file, and finish trims it to the byte count
 * from Adts.scan and renames it to "<number>-<millis>.aac". recover finishes any pending files
 * left behind. Every mutation bumps revision so observers can reload through list or read.
 */
package ru.calmedor.recorder

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class NoteLibrary(context: Context) {
    private val root = File(context.filesDir, "recordings").apply { mkdirs() }
    val revision = MutableStateFlow(0)

    fun changed() {
        revision.update { it + 1 }
    }

    /**
     * UUID.fromString throws on a malformed id, and the round trip through toString yields the
     * canonical form as the directory name.
     */
    private fun directory(id: String) = File(root, UUID.fromString(id).toString())

    /**
     * Notes are ordered newest first by their updated time.
     */
    fun list() = (root.listFiles() ?: emptyArray()).filter(File::isDirectory).mapNotNull { read(it.name) }
        .sortedByDescending(VoiceNote::updated)

    fun read(id: String): VoiceNote? {
        val directory = directory(id)
        if (!directory.isDirectory) return null
        // A missing or unreadable title falls back to the default name.
        val title = runCatching { AtomicFile(File(directory, "title")).openRead().bufferedReader().use { it.readText() } }
            .getOrDefault("Аудиозаметка")
        // Sorting by name gives recording order because part numbers are zero-padded to ten
        // digits. For example, "0000000002-4100.aac" yields the millisecond value 4100.
        val clips = (directory.listFiles() ?: emptyArray()).filter { it.extension == "aac" }.sortedBy(File::getName)
            .map { Clip(it, it.nameWithoutExtension.substringAfter('-').toLong()) }
        // File.lastModified returns 0 for a missing file, so a note with no title and no clips
        // reports 0.
        val updated = maxOf(File(directory, "title").lastModified(), clips.lastOrNull()?.file?.lastModified() ?: 0L)
        return VoiceNote(id, title, updated, clips)
    }

    fun create(): String {
        val id = UUID.randomUUID().toString()
        // mkdir returns false if the directory already exists or cannot be made, and check then
        // throws.
        check(directory(id).mkdir())
        rename(id, SimpleDateFormat("d MMMM, HH:mm", Locale("ru")).format(Date()))
        return id
    }

    fun rename(id: String, title: String) {
        require(title.isNotBlank())
        writeText(File(directory(id), "title"), title.trim())
        changed()
    }

    fun remove(id: String) {
        check(directory(id).deleteRecursively()) { "Не удалось удалить заметку" }; changed()
    }

    /**
     * Only .aac files count as clips, so calling this twice before finish returns the same pending
     * file.
     */
    fun nextPart(id: String): File {
        val last = requireNotNull(read(id)).clips.lastOrNull()?.file
        // If the last clip is "0000000007-3000.aac", this gives 8. A note with no clips starts at
        // 1.
        val number = (last?.name?.substringBefore('-')?.toLong() ?: 0L) + 1L
        return File(directory(id), number.toString().padStart(10, '0') + ".pending")
    }

    fun finish(part: File): Boolean {
        if (!part.exists()) return false
        val frames = Adts.scan(part)
        // A part with no usable audio is deleted and reported as not saved.
        if (frames.bytes == 0L) {
            part.delete()
            return false
        }
        // Trailing bytes beyond the scanned length are dropped, and the data is synced to disk
        // before the rename makes it visible as a clip.
        RandomAccessFile(part, "rw").use {
            it.setLength(frames.bytes)
            it.fd.sync()
        }
        // For example, "0000000008.pending" becomes "0000000008-3000.aac".
        check(part.renameTo(File(part.parentFile, "${part.nameWithoutExtension}-${frames.millis}.aac"))) {
            "Не удалось сохранить фрагмент"
        }
        changed()
        return true
    }

    fun recover() = root.walkTopDown().filter { it.extension == "pending" }.forEach { finish(it) }

    fun saveWords(clip: Clip, text: String) {
        if (!clip.file.exists()) return
        writeText(clip.words, text)
        changed()
    }

    /**
     * AtomicFile writes to a side file and commits only in finishWrite. On any error, failWrite
     * discards the partial write and the error is rethrown.
     */
    private fun writeText(file: File, value: String) {
        val handle = AtomicFile(file)
        val stream = handle.startWrite()
        try {
            stream.write(value.toByteArray())
            handle.finishWrite(stream)
        } catch (error: Throwable) {
            handle.failWrite(stream)
            throw error
        }
    }
}
