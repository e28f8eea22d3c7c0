/*
 * Holds per-request SpeechKit recognition flags and maps them to a model tag string.
 */
package com.calmedor.app.core.domain.ai

/**
 * Yandex SpeechKit transcription options.
 */
data class YandexTranscriptionConfig(
    val literatureText: Boolean = true,
    val speakerLabeling: Boolean = false,
    val profanityFilter: Boolean = false,
    val useRcModel: Boolean = false,
    val deferredMode: Boolean = false,
) {
    /**
     * Deferred mode takes precedence over useRcModel, so having both true still yields
     * "deferred-general".
     */
    fun toModelTag(): String = when {
        deferredMode -> "deferred-general"
        useRcModel -> "general:rc"
        else -> "general"
    }

    companion object {
        val DEFAULT = YandexTranscriptionConfig()
    }
}
