package ru.calmedor.recorder

import java.io.File

/** Один записанный сегмент. */
data class Clip(
    val file: File,
    val duration: Long,
) {
    // текстовый файл рядом с записью, с тем же именем
    val words: File get() = File(file.parentFile, file.nameWithoutExtension + ".txt")
}
