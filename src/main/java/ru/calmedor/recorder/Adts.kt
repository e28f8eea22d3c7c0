/*
 * Measures the valid prefix of an ADTS AAC file. scan reads only each frame's 7-byte header, skips
 * the frame body, and adds up frame lengths and sample counts. It stops at the first frame with a
 * bad header, a changed sample rate or a length past the end of the file.
 */
package ru.calmedor.recorder

import java.io.File
import kotlin.math.max

/**
 * ADTS (.aac) состоит из кадров, у каждого свой заголовок. Разбор идёт только
 * по заголовкам, без декодирования.
 */
object Adts {

    data class Frames(val bytes: Long, val millis: Long)

    /**
     * These are the standard ADTS sampling-frequency values, in order of the 4-bit index. Indices
     * 13–15 have no entry, so getOrNull ends the scan.
     */
    private val rates = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)

    /** Идёт по кадрам и останавливается на первом неверном или не уместившемся целиком. */
    fun scan(file: File): Frames {
        val length = file.length()
        file.inputStream().buffered(65536).use { input ->
            var bytes = 0L
            var micros = 0L
            var rate = 0
            val header = ByteArray(7)
            while (bytes + header.size <= length) {
                var read = 0
                while (read < header.size) {
                    val got = input.read(header, read, header.size - read)
                    if (got < 0) return Frames(bytes, micros * 1000 / max(rate, 1))
                    read += got
                }
                // The header must start with the 12-bit sync word and have zero layer bits. The
                // 0xF6 mask ignores the MPEG version bit and the protection bit.
                if ((header[0].u() != 0xFF) ||
                    (header[1].u() and 0xF6) != 0xF0
                ) break
                val sampleRate = rates.getOrNull((header[2].u() shr 2) and 0xF) ?: break
                if (rate != 0 && sampleRate != rate) break

                val frame = ((header[3].u() and 0x3) shl 11) or (header[4].u() shl 3) or (header[5].u() shr 5)
                val headerSize = if ((header[1].u() and 1) == 1) 7 else 9
                if (frame < headerSize || bytes + frame > length) break
                // прочитано только 7 байт заголовка, остаток кадра пропускаем
                var skip = frame.toLong() - header.size
                while (skip > 0) {
                    val done = input.skip(skip)
                    if (done == 0L) return Frames(bytes, micros * 1000 / max(rate, 1))
                    skip -= done
                }
                // Each raw data block holds 1024 samples, so micros counts samples. For example,
                // 100 one-block frames at 44100 Hz give 102400 * 1000 / 44100 = 2321 ms.
                micros += 1024L * ((header[6].u() and 0x3) + 1)
                rate = sampleRate
                bytes += frame
            }
            return Frames(bytes, micros * 1000 / max(rate, 1))
        }
    }

    private fun Byte.u() = toInt() and 0xFF
}
