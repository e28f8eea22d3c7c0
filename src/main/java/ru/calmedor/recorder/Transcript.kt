package ru.calmedor.recorder

import java.io.File

// Склеивает тексты фрагментов; фрагменты без слов выпадают.
suspend fun VoiceNote.transcript(): String = clips
    .map(Clip::words)
    .mapNotNull { it.takeIf(File::isFile)?.readText()?.takeIf(String::isNotBlank) }
    .joinToString("\n\n")
