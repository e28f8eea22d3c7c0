package ru.calmedor.recorder

/** Заметка: папка с названием и фрагментами по порядку. */
data class VoiceNote(
    val id: String,
    val title: String,
    val updated: Long,
    val clips: List<Clip>,
) {
    val duration: Long get() = clips.sumOf { it.duration }

    // Suggested file name for the export.
    val aacName: String get() = "$title.aac"
}
