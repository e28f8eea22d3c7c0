/*
 * Pairs recognized text with per-word timings, which default to empty.
 */
package com.calmedor.app.core.domain.ai

import com.calmedor.app.core.domain.model.WordTiming

data class TranscriptionResult(
    val text: String,
    val words: List<WordTiming> = emptyList(),
)
