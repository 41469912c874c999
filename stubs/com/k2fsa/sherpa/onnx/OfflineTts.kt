// Stand-in for the sherpa-onnx offline TTS engine, which is native Android code that can't be had
// here. It checks the voice files as the engine would and makes one short tone per known token.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File
import kotlin.math.PI
import kotlin.math.sin

class OfflineTtsVitsModelConfig(
    val model: String,
    val tokens: String,
    val dataDir: String,
    val lengthScale: Float,
)

class OfflineTtsModelConfig(val vits: OfflineTtsVitsModelConfig, val numThreads: Int)

class OfflineTtsConfig(val model: OfflineTtsModelConfig)

class OfflineTts(assetManager: AssetManager, private val config: OfflineTtsConfig) {
    private val tokenIds: Map<Char, Int>

    init {
        val vits = config.model.vits
        assetManager.open(vits.model).close()
        tokenIds = assetManager.open(vits.tokens).bufferedReader().useLines { lines ->
            lines.filter { it.length > 2 }
                .associate { it[0] to it.substring(2).trim().toInt() }
        }
        require(File(vits.dataDir).isDirectory) { "No espeak-ng data in ${vits.dataDir}" }
    }

    /**
     * Always 16000 in this stub, whereas sherpa-onnx reports the sample rate of the loaded model.
     */
    fun sampleRate(): Int = SAMPLE_RATE

    /** Hands one chunk per token to callback, until it returns 0. */
    fun generateWithCallback(text: String, sid: Int, speed: Float, callback: (FloatArray) -> Int) {
        val length = (SAMPLE_RATE * TOKEN_SECONDS * config.model.vits.lengthScale / speed).toInt()
        for (char in text.lowercase()) {
            val id = tokenIds[char] ?: continue
            val frequency = 200.0 + 20.0 * (id + sid)
            val chunk = FloatArray(length) { i ->
                (0.5 * sin(2.0 * PI * frequency * i / SAMPLE_RATE)).toFloat()
            }
            if (callback(chunk) == 0) return
        }
    }

    /**
     * Does nothing in this stub, whereas sherpa-onnx frees its native synthesizer here.
     */
    fun release() {}

    private companion object {
        const val SAMPLE_RATE = 16000
        const val TOKEN_SECONDS = 0.06f
    }
}
