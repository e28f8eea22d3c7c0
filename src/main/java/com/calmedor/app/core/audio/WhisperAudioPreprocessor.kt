/*
 * Turns an audio file into 16 kHz mono float samples in the range [-1, 1). Both public entry
 * points switch to the IO dispatcher and call the file-level decodePcm16. That overload validates
 * the file, opens a MediaExtractor and hands off to the blocking overload, which runs the
 * MediaCodec loop and buffers 16-bit PCM into batches. Each batch carries the sample rate and
 * channel count it was decoded under, and toWaveform downmixes it, resamples it and scales it to
 * float. loadAsWhisperWaveform concatenates every batch, while forEachWaveformChunk passes each
 * one to the caller as soon as it is produced.
 */
package com.calmedor.app.core.audio

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat

import com.calmedor.app.core.domain.ai.TranscriptionException

import java.io.ByteArrayOutputStream
import java.io.File

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Converts an audio file into the mono PCM-float waveform Whisper expects.
 *
 * Decoding goes through the platform's own MediaExtractor/MediaCodec.
 *
 * Every decoded batch is downmixed and resampled to 16 kHz mono on its own and
 * then converted and handed off.
 */
@Singleton
class WhisperAudioPreprocessor @Inject constructor() {

    /**
     * One flushed batch of interleaved little-endian 16-bit PCM, tagged with its own format so
     * that conversion never mixes buffers decoded under different formats.
     */
    private data class DecodeResult(
        val pcm: ByteArray,
        val sampleRateHz: Int,
        val channelCount: Int,
    )

    /**
     * Decodes the whole file to one mono 16 kHz Float32 waveform. For a short
     * file this is a single buffer; the streaming path is [forEachWaveformChunk].
     */
    suspend fun loadAsWhisperWaveform(audioFile: File): FloatArray = withContext(Dispatchers.IO) {
        /**
         * With secondsPerBatch null the byte target is Int.MAX_VALUE, so batches normally split
         * only at output-format changes and this list usually ends up holding one array.
         */
        val chunks = mutableListOf<FloatArray>()
        decodePcm16(audioFile, null) { result -> chunks += result.toWaveform() }
        /**
         * A single chunk is returned without copying; otherwise the sizes are summed and each
         * chunk is copied at a running offset, e.g. chunks of 3 and 5 samples land at offsets 0
         * and 3 of an 8-sample array.
         */
        chunks.singleOrNull() ?: FloatArray(chunks.sumOf { it.size }).also { out ->
            var offset = 0
            for (chunk in chunks) {
                chunk.copyInto(out, offset)
                offset += chunk.size
            }
        }
    }

    /**
     * Streams the file in batches of [chunkSeconds] seconds: every decoded batch
     * is downmixed, resampled to 16 kHz, converted, and handed straight to
     * [consume] before decoding continues. Empty waveforms are skipped.
     */
    suspend fun forEachWaveformChunk(
        audioFile: File,
        chunkSeconds: Int,
        consume: (FloatArray) -> Unit,
    ) = withContext(Dispatchers.IO) {
        // A non-positive value would make the byte target zero or less, and the copy loop would
        // then keep writing zero bytes without ever flushing.
        require(chunkSeconds > 0)
        // Each batch is converted and consumed before decoding continues, so only one batch and
        // its waveform are held at a time rather than the whole file.
        decodePcm16(audioFile, chunkSeconds) { result ->
            result.toWaveform().takeIf { it.isNotEmpty() }?.let(consume)
        }
    }

    private fun DecodeResult.toWaveform(): FloatArray {
        val monoPcm = downmixToMonoPcm16(pcm, channelCount)
        // Fewer than two bytes cannot hold even one 16-bit sample.
        if (monoPcm.size < 2) return FloatArray(0)
        // Resampling runs only when the rate differs, e.g. 44 100 samples at 44 100 Hz become 16
        // 000 samples.
        val resampled = if (sampleRateHz != TARGET_SAMPLE_RATE_HZ) {
            linearResamplePcm16(monoPcm, sampleRateHz, TARGET_SAMPLE_RATE_HZ)
        } else {
            monoPcm
        }
        return pcm16BytesToFloat(resampled)
    }

    /**
     * Drains [source] with a plain `MediaExtractor`/`MediaCodec` loop.
     *
     * Decoded PCM is accumulated until it totals [secondsPerBatch] seconds
     * (or unbatched when null), then each completed batch is handed to
     * [consume] immediately, rather than accumulating the whole file first.
     * A flush also fires whenever the decoder reports an output-format
     * change, since the new format's sample rate/channel count isn't
     * guaranteed to match what's already buffered.
     */
    private suspend fun decodePcm16(
        source: File,
        secondsPerBatch: Int?,
        consume: (DecodeResult) -> Unit,
    ) {
        // Checked up front so that a missing or zero-length file is reported as InvalidAudio
        // instead of as an extractor error.
        if (!source.isFile || source.length() == 0L) {
            throw TranscriptionException.InvalidAudio("audio file missing or empty: ${source.name}")
        }
        // Captured here because the blocking overload is not a suspend function; ensureActive
        // throws CancellationException once the job is cancelled.
        val context = coroutineContext

        val extractor = MediaExtractor()
        // The extractor is released even if setDataSource fails, decoding throws or cancellation
        // aborts the loop.
        try {
            extractor.setDataSource(source.absolutePath)
            decodePcm16(extractor, secondsPerBatch, consume) { context.ensureActive() }
        } finally {
            extractor.release()
        }
    }

    /**
     * [checkCancellation] is a callback because this decode loop is plain
     * blocking `MediaCodec` code; it is invoked once per loop iteration.
     */
    private fun decodePcm16(
        extractor: MediaExtractor,
        secondsPerBatch: Int?,
        consume: (DecodeResult) -> Unit,
        checkCancellation: () -> Unit,
    ) {
        // Takes the first track whose MIME type starts with audio/ and ignores all other tracks.
        val trackIndex = (0 until extractor.trackCount).firstOrNull { index ->
            extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        } ?: throw TranscriptionException.UnsupportedAudioFormat("В файле нет аудио-дорожки")
        extractor.selectTrack(trackIndex)

        val sourceFormat = extractor.getTrackFormat(trackIndex)
        val mime = sourceFormat.getString(MediaFormat.KEY_MIME)
            ?: throw TranscriptionException.UnsupportedAudioFormat("MIME отсутствует")

        // These are vars because an output-format change replaces both; the channel count is
        // clamped to at least 1 so the batch byte target never collapses to zero.
        var sourceSampleRate = sourceFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        var sourceChannelCount = sourceFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceAtLeast(1)
        val decoder = MediaCodec.createDecoderByType(mime)
        val bufferInfo = MediaCodec.BufferInfo()
        val batch = ByteArrayOutputStream()
        // Set once any non-empty batch has reached consume; a track that decodes to no PCM at all
        // is rejected after the loop.
        var emittedAny = false

        // Empty buffers are never emitted, and the reset afterwards starts the next batch from
        // zero bytes under the current format values.
        fun flushBatch() {
            val pcm = batch.takeIf { it.size() > 0 }?.toByteArray() ?: return
            consume(DecodeResult(pcm, sourceSampleRate, sourceChannelCount))
            batch.reset()
            emittedAny = true
        }

        try {
            decoder.configure(sourceFormat, null, null, 0)
            decoder.start()
            // Input is fed until the extractor runs out, and output keeps draining after that
            // until the decoder flags end of stream.
            var inputEnded = false
            var outputEnded = false

            while (!outputEnded) {
                checkCancellation()
                if (!inputEnded) {
                    val inputIndex = decoder.dequeueInputBuffer(TIMEOUT_US)
                    if (inputIndex >= 0) {
                        val inputBuffer = checkNotNull(decoder.getInputBuffer(inputIndex)) {
                            "decoder.getInputBuffer returned null at $inputIndex"
                        }
                        inputBuffer.clear()
                        val sampleSize = extractor.readSampleData(inputBuffer, 0)
                        // readSampleData returns a negative size at the end of the track; queuing
                        // an empty buffer with the end-of-stream flag tells the decoder that no
                        // more input will follow.
                        if (sampleSize < 0) {
                            decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputEnded = true
                        } else {
                            decoder.queueInputBuffer(inputIndex, 0, sampleSize, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                // Other negative results, such as try-again-later after the timeout, match no
                // branch, so the loop simply polls again.
                val outputIndex = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
                when {
                    outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        // A format change can correspond to a different
                        // sample-rate/channel-count than already-buffered
                        // PCM, so flush before reading the new values.
                        flushBatch()
                        val newFormat = decoder.outputFormat
                        sourceSampleRate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        sourceChannelCount = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceAtLeast(1)
                    }
                    outputIndex >= 0 -> {
                        // The bytes are copied out before releaseOutputBuffer, because the codec
                        // reuses the buffer once it has been released.
                        val chunk = ByteArray(bufferInfo.size)
                        if (bufferInfo.size > 0) {
                            val outputBuffer = checkNotNull(decoder.getOutputBuffer(outputIndex)) {
                                "decoder.getOutputBuffer returned null at $outputIndex"
                            }
                            // Position and limit restrict the read to the valid region that
                            // bufferInfo reports.
                            outputBuffer.position(bufferInfo.offset)
                            outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                            outputBuffer.get(chunk)
                        }
                        decoder.releaseOutputBuffer(outputIndex, false)
                        // Recomputed for every output buffer from the current format, e.g. 30 s at
                        // 48 000 Hz stereo gives 30 × 48 000 × 2 × 2 = 5 760 000 bytes.
                        val batchBytesTarget = secondsPerBatch?.let { it * sourceSampleRate * sourceChannelCount * 2 }
                            ?: Int.MAX_VALUE
                        var offset = 0
                        // A chunk can straddle a batch boundary: with a target of 100, 60 bytes
                        // buffered and a 70-byte chunk, this writes 40, flushes, then writes the
                        // remaining 30.
                        while (offset < chunk.size) {
                            val toWrite = minOf(chunk.size - offset, batchBytesTarget - batch.size())
                            batch.write(chunk, offset, toWrite)
                            offset += toWrite
                            if (batch.size() == batchBytesTarget) flushBatch()
                        }
                        // Infix and binds tighter than !=, so this tests the end-of-stream bit;
                        // the final buffer's bytes have already been batched before the loop
                        // exits.
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            outputEnded = true
                        }
                    }
                }
            }
            // Emits the trailing partial batch, or the whole remainder when decoding is unbatched.
            flushBatch()
            if (!emittedAny) throw TranscriptionException.InvalidAudio("Аудиодорожка пуста")
        } finally {
            // Each call is wrapped separately, so a failing stop still lets release run and does
            // not replace an exception already in flight.
            runCatching { decoder.stop() }
            runCatching { decoder.release() }
        }
    }

    /**
     * Averages each interleaved frame into one sample and drops trailing bytes that do not form a
     * full frame, e.g. 10 stereo bytes give 2 frames and leave 2 bytes unused.
     */
    private fun downmixToMonoPcm16(pcm: ByteArray, channelCount: Int): ByteArray {
        if (channelCount <= 1) return pcm
        val frameCount = pcm.size / 2 / channelCount
        val out = ByteArray(frameCount * 2)
        for (frame in 0 until frameCount) {
            var sum = 0
            val frameOffset = frame * channelCount * 2
            for (channel in 0 until channelCount) {
                val offset = frameOffset + channel * 2
                // The low byte is masked as unsigned and the shifted high byte is truncated to
                // Short to carry the sign, e.g. low 0x00 with high 0xFF gives -256.
                sum += pcm[offset].toInt().and(0xFF) or (pcm[offset + 1].toInt() shl 8).toShort().toInt()
            }
            // Integer division truncates toward zero, and an average of 16-bit values stays inside
            // the clamp range.
            val averaged = (sum / channelCount).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            val outFrameOffset = frame * 2
            out[outFrameOffset] = averaged.toByte()
            out[outFrameOffset + 1] = (averaged shr 8).toByte()
        }
        return out
    }

    /**
     * The output length is floor(n × toHz / fromHz), computed in Long; output sample i reads
     * position i × fromHz / toHz, e.g. at 44 100 → 16 000 the ratio is 2.75625, so output 2 sits
     * at 5.5125, between source samples 5 and 6.
     */
    private fun linearResamplePcm16(pcm: ByteArray, fromHz: Int, toHz: Int): ByteArray {
        val source = ShortArray(pcm.size / 2) { index ->
            (pcm[index * 2].toInt().and(0xFF) or (pcm[index * 2 + 1].toInt() shl 8).toShort().toInt()).toShort()
        }
        val targetSize = (source.size.toLong() * toHz / fromHz).toInt()
        val resampled = ShortArray(targetSize)
        val ratio = fromHz.toDouble() / toHz
        for (i in resampled.indices) {
            val position = i * ratio
            val index = position.toInt().coerceIn(0, source.lastIndex)
            // At the last source sample next equals index, so the tail holds that value instead of
            // reading past the end.
            val next = (index + 1).coerceAtMost(source.lastIndex)
            val fraction = position - index
            val interpolated = source[index] + (source[next] - source[index]) * fraction
            // toInt truncates toward zero rather than rounding.
            resampled[i] = interpolated.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        val out = ByteArray(resampled.size * 2)
        for (i in resampled.indices) {
            val value = resampled[i].toInt()
            out[i * 2] = value.toByte()
            out[i * 2 + 1] = (value shr 8).toByte()
        }
        return out
    }

    /**
     * Dividing by 32768 maps -32768 to exactly -1.0 and 32767 to just under 1.0.
     */
    private fun pcm16BytesToFloat(pcm: ByteArray): FloatArray {
        val out = FloatArray(pcm.size / 2)
        for (i in out.indices) {
            val value = (pcm[i * 2].toInt().and(0xFF) or (pcm[i * 2 + 1].toInt() shl 8).toShort().toInt()).toShort()
            out[i] = value / 32768.0f
        }
        return out
    }

    private companion object {
        /**
         * Each dequeue call waits at most 10 ms, which also limits how long the loop runs between
         * cancellation checks.
         */
        const val TIMEOUT_US = 10_000L
        const val TARGET_SAMPLE_RATE_HZ = 16_000
    }
}
