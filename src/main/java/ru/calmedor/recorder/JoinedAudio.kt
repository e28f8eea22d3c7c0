/*
 * Presents the clips' files, in list order, as one continuous byte stream for a MediaDataSource
 * player. ends holds each clip's cumulative end offset, taken from file lengths once at
 * construction. readAt maps a global position to the first clip whose end lies beyond it. It keeps
 * one RandomAccessFile open and reopens only when the clip changes.
 */
package ru.calmedor.recorder

import android.media.MediaDataSource
import java.io.RandomAccessFile

/**
 * Несколько клипов подряд как один источник данных для плеера.
 * Одновременно открыт только один файл.
 */
class JoinedAudio(private val clips: List<Clip>) : MediaDataSource() {

    // конец каждого клипа в глобальных координатах
    private val ends = clips.map { it.file.length() }
        .runningFold(0L) { offset, length -> offset + length }
        .drop(1)

    override fun getSize(): Long = ends.lastOrNull() ?: 0L

    @Synchronized
    override fun close() {
        handle?.close()
        handle = null
        current = -1
    }

    private var handle: RandomAccessFile? = null
    private var current = -1

    @Synchronized
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (size == 0) return 0
        if (position !in 0 until getSize()) return -1

        // With clip lengths 100 and 50, ends is [100, 150]. Position 120 picks index 1 and seeks
        // to 20 in the second file. A read that crosses 100 continues at offset 0 of the next
        // clip.
        var index = ends.indexOfFirst { it > position }
        var done = 0
        while (done < size && index < clips.size) {
            if (current != index) {
                handle?.close()
                handle = RandomAccessFile(clips[index].file, "r")
                current = index
            }
            val clipStart = if (index == 0) 0L else ends[index - 1]
            val seek = position + done
            val chunk = minOf((size - done).toLong(), ends[index] - seek).toInt()
            val file = requireNotNull(handle)
            file.seek(seek - clipStart)
            file.readFully(buffer, offset + done, chunk)
            done += chunk
            index++
        }
        return done
    }
}
