/*
 * Defines a closed set of runtime failures that transcription code can throw. Each subclass builds
 * a readable message, usually a fixed prefix around a caller-supplied detail. Because the base is
 * sealed, a when over these types can be exhaustive without an else branch. Only
 * ModelDownloadFailed forwards an underlying cause.
 */
package com.calmedor.app.core.domain.ai

/**
 * Sealed exception hierarchy for transcription failures.
 */
sealed class TranscriptionException(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause) {

    class MissingApiKey(
        message: String = "API key is not configured",
    ) : TranscriptionException(message)

    /**
     * The message is fixed, so no detail or cause is carried.
     */
    class InvalidApiKey : TranscriptionException("Provider rejected the API key (401)")

    class RateLimited(
        retryAfterSeconds: Int?,
    ) : TranscriptionException(
        buildString {
            append("Rate limited")
            /**
             * The suffix appears only when a delay is known: 30 gives "Rate limited (retry in
             * 30s)", and null leaves just "Rate limited".
             */
            retryAfterSeconds?.let { append(" (retry in ${it}s)") }
        },
    )

    class UnsupportedAudioFormat(detail: String) :
        TranscriptionException("Unsupported audio format: $detail")

    class InvalidAudio(detail: String) :
        TranscriptionException("Invalid audio: $detail")

    class ProviderNotConfigured(detail: String) :
        TranscriptionException("Provider is not configured: $detail")

    class ProviderNotInstalled(detail: String) :
        TranscriptionException("Provider is not installed: $detail")

    class BadRequest(detail: String) :
        TranscriptionException("Provider rejected request: $detail")

    /** On-device model is not available yet. */
    class ModelNotDownloaded(
        detail: String = "On-device model is not downloaded yet",
    ) : TranscriptionException(detail)

    /** Download of the on-device model failed. */
    class ModelDownloadFailed(
        detail: String,
        cause: Throwable? = null,
    ) : TranscriptionException("Model download failed: $detail", cause)
}
