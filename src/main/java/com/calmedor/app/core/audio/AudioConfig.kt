/*
 * Collects the mono AAC recording parameters as compile-time constants.
 */
package com.calmedor.app.core.audio

import android.media.MediaRecorder

/**
 * Single source of truth for the app's audio-capture encoding configuration.
 *
 * Format: mono AAC at 44.1 kHz / 64 kbps.
 */
object AudioConfig {
    const val SAMPLE_RATE_HZ: Int = 44_100
    /**
     * Measured in bits per second, so 64 000 works out to 8 000 bytes of encoded audio per second.
     */
    const val BIT_RATE: Int = 64_000
    const val CHANNEL_COUNT: Int = 1

    // Android platform MediaRecorder source/output/encoder constants.
    const val AUDIO_SOURCE: Int = MediaRecorder.AudioSource.MIC
    const val OUTPUT_FORMAT: Int = MediaRecorder.OutputFormat.AAC_ADTS
    const val AUDIO_ENCODER: Int = MediaRecorder.AudioEncoder.AAC
}
