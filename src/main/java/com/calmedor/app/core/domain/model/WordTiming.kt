package com.calmedor.app.core.domain.model

/** Single recognized word with timing and optional speaker tag. */
data class WordTiming(
    val text: String,
    val startMs: Long,
    val endMs: Long,
    val speakerTag: String? = null,
) {
    /**
     * Clamped at zero, so startMs 500 with endMs 400 gives 0, never negative.
     */
    val durationMs: Long get() = (endMs - startMs).coerceAtLeast(0L)
}
