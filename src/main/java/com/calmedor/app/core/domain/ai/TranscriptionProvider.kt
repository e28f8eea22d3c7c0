package com.calmedor.app.core.domain.ai

import java.io.File

/**
 * Provider abstraction for speech-to-text.
 *
 * [providerTag] identifies the provider that produced a transcription.
 */
interface TranscriptionProvider {

    val providerTag: String

    /**
     * Every optional argument defaults to null, and model and yandexOverride apply only where the
     * provider supports them.
     */
    suspend fun transcribe(
        audioFile: File,
        languageHint: String? = null,
        /** Model name to use, if the provider supports several. */
        model: String? = null,
        /** Yandex only: when non-null, overrides the configured Yandex settings for this request. */
        yandexOverride: YandexTranscriptionConfig? = null,
    ): TranscriptionResult
}
