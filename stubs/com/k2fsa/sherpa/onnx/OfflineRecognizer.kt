/*
 * Stand-in for sherpa-onnx's offline recognizer (com.k2fsa.sherpa.onnx): the library is not served
 * on Maven Central and needs a 226 MiB neural model that can't be had here. Only the members that
 * SpeechWorker calls. It recognizes no words: like the real one it needs the model and tokens
 * files, and for each stream it reports how long its samples stay above a silence threshold, and
 * nothing for a silent stream.
 */
package com.k2fsa.sherpa.onnx

import java.io.File
import kotlin.math.abs

data class OfflineNemoEncDecCtcModelConfig(val model: String = "")

data class OfflineModelConfig(
    val nemo: OfflineNemoEncDecCtcModelConfig = OfflineNemoEncDecCtcModelConfig(),
    val numThreads: Int = 1,
    val provider: String = "cpu",
    val tokens: String = "",
)

data class OfflineRecognizerConfig(val modelConfig: OfflineModelConfig = OfflineModelConfig())

class OfflineRecognizerResult(val text: String)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16_000
    internal var text = ""

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() {
        samples = FloatArray(0)
    }
}

class OfflineRecognizer(config: OfflineRecognizerConfig) {
    init {
        val model = config.modelConfig
        require(File(model.nemo.model).isFile && File(model.tokens).isFile) { "model or tokens file missing" }
    }

    fun createStream() = OfflineStream()

    fun decode(stream: OfflineStream) {
        val voiced = stream.samples.count { abs(it) >= SILENCE }
        stream.text = if (voiced == 0) "" else "[голос ${voiced * 1000L / stream.sampleRate} мс]"
    }

    fun getResult(stream: OfflineStream) = OfflineRecognizerResult(stream.text)

    fun release() {}

    private companion object {
        const val SILENCE = 0.02f
    }
}
