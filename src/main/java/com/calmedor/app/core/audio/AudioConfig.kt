/*
 * Collects the mono AAC recording parameters as compile-time constants; the MediaRecorder codes
 * are written as raw integers instead of references to the SDK classes.
 */
package com.calmedor.app.core.audio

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

    // Android platform MediaRecorder source/output/encoder constants. Values
    // mirror MediaRecorder.AudioSource.MIC, OutputFormat.AAC_ADTS, and
    // AudioEncoder.AAC from the Android SDK.
    const val AUDIO_SOURCE: Int = 1 // MediaRecorder.AudioSource.MIC
    const val OUTPUT_FORMAT: Int = 6 // MediaRecorder.OutputFormat.AAC_ADTS
    const val AUDIO_ENCODER: Int = 3 // MediaRecorder.AudioEncoder.AAC
}
