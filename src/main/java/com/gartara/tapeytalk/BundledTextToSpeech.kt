/*
 * Speaks text offline. A single worker thread unpacks the voice data, builds the sherpa-onnx
 * engine, an audio track and an optional equalizer, and then streams generated samples into the
 * track. A state machine guarded by stateLock decides whether speak() queues, starts or refuses
 * text. requestId numbers each request, so a newer speak or a shutdown makes older synthesis stop
 * at its next sample callback. playbackLock guards the track and equalizer, which both the caller
 * thread and the worker touch, and listener callbacks are posted to the main thread.
 */
package com.gartara.tapeytalk

import android.content.Context
import android.content.res.AssetManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.PlaybackParams
import android.media.audiofx.Equalizer
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** Offline English speech using the bundled Piper voice through sherpa-onnx. */
class BundledTextToSpeech(
    context: Context,
    private val listener: Listener,
) {
    interface Listener {
        fun onReady()
        fun onUnavailable(message: String)
    }

    /**
     * INITIALIZING lasts until initialize finishes on the worker, which then moves to READY or
     * FAILED. CLOSED is terminal: only shutdown sets it, and neither initialize nor fail
     * overwrites it.
     */
    private enum class State { INITIALIZING, READY, FAILED, CLOSED }

    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One thread runs initialize, every synthesize and shutdown's release task in submission
     * order, so resources are never released while a queued synthesis is still running.
     */
    private val worker = Executors.newSingleThreadExecutor { task ->
        Thread(task, "tapeytalk-tts").apply { isDaemon = true }
    }
    /**
     * Incremented by each speak in READY, by each start of pending text and by shutdown. A
     * synthesize task compares the id it captured with the current value and abandons its work
     * once they differ.
     */
    private val requestId = AtomicInteger()
    private val stateLock = Any()
    private val playbackLock = Any()
    private val callbackGate = LifecycleCallbackGate()
    /**
     * Volatile so synthesize and its sample callback can read it without taking stateLock.
     */
    @Volatile private var state = State.INITIALIZING
    @Volatile private var voiceSettings = VoiceSettings.defaults()
    /**
     * Holds only the latest text given before READY, so speaking twice during startup keeps the
     * second text. It is guarded by stateLock and cleared on ready, failure or close.
     */
    private var pendingText: String? = null
    private var tts: OfflineTts? = null
    private var audioTrack: AudioTrack? = null
    private var equalizer: Equalizer? = null

    init {
        worker.execute { initialize() }
    }

    /**
     * Returns false only when this engine is closed or failed.
     */
    fun speak(text: String): Boolean {
        // Blank or whitespace-only text counts as handled and returns true without touching
        // playback.
        val utterance = text.trim()
        if (utterance.isEmpty()) return true
        synchronized(stateLock) {
            when (state) {
            State.INITIALIZING -> {
                pendingText = utterance
                return true
            }
            State.READY -> {
                // The id is bumped before stopping playback, so a write that returns afterwards
                // sees a stale id and ends its generation.
                val id = requestId.incrementAndGet()
                // Discards the queued audio of the previous utterance before the new one is queued
                // on the worker.
                stopPlayback()
                worker.execute { synthesize(utterance, id) }
                return true
            }
            State.FAILED, State.CLOSED -> return false
            }
        }
    }

    /**
     * synthesize reads the settings once at its start, so a change applies from the next
     * utterance, not the one playing.
     */
    fun setVoiceSettings(settings: VoiceSettings) {
        voiceSettings = settings
    }

    fun shutdown() {
        callbackGate.close()
        // Drops listener callbacks already posted but not yet run on the main thread.
        mainHandler.removeCallbacksAndMessages(null)
        synchronized(stateLock) {
            if (state == State.CLOSED) return
            state = State.CLOSED
            pendingText = null
            requestId.incrementAndGet()
            // Release runs on the worker, behind any synthesize already queued, so the engine and
            // track are not freed under a running generation.
            worker.execute {
                val engine = tts
                tts = null
                val effect: Equalizer?
                val track: AudioTrack?
                synchronized(playbackLock) {
                    effect = equalizer
                    track = audioTrack
                    equalizer = null
                    audioTrack = null
                }
                releaseResources(effect, track, engine)
            }
            // Tasks queued before this still run. Later speak calls return false in CLOSED before
            // reaching execute.
            worker.shutdown()
        }
        // Pauses and flushes from the calling thread, so sound stops without waiting for the
        // worker to reach the release task.
        stopPlayback()
    }

    private fun initialize() {
        // The locals own the resources until they are handed to the fields. If any step throws,
        // the catch blocks release whatever was created so far.
        var engine: OfflineTts? = null
        var track: AudioTrack? = null
        var effect: Equalizer? = null
        try {
            val dataDir = prepareEspeakData()
            val config = OfflineTtsConfig(
                model = OfflineTtsModelConfig(
                    vits = OfflineTtsVitsModelConfig(
                        model = "$MODEL_DIR/$MODEL_FILE",
                        tokens = "$MODEL_DIR/tokens.txt",
                        dataDir = dataDir.absolutePath,
                        lengthScale = 1.10f,
                    ),
                    numThreads = 2,
                ),
            )
            engine = OfflineTts(appContext.assets, config)
            track = createAudioTrack(engine.sampleRate())
            effect = createEqualizer(track)
            synchronized(stateLock) {
                // If shutdown ran during setup, its release task found null fields, so the
                // resources made here must be freed locally.
                if (state == State.CLOSED) {
                    releaseResources(effect, track, engine)
                    return
                }
                tts = engine
                synchronized(playbackLock) {
                    audioTrack = track
                    equalizer = effect
                }
                // Clearing the locals after the handover keeps a later exception from releasing
                // resources that the fields now own.
                engine = null
                track = null
                effect = null
                state = State.READY
                // Text queued during startup gets a fresh id and runs as the first utterance.
                pendingText?.let { text ->
                    pendingText = null
                    val id = requestId.incrementAndGet()
                    worker.execute { synthesize(text, id) }
                }
            }
            mainHandler.post(callbackGate.guard { listener.onReady() })
        } catch (error: Exception) {
            releaseResources(effect, track, engine)
            fail(error)
        } catch (error: LinkageError) {
            releaseResources(effect, track, engine)
            fail(error)
        }
    }

    private fun releaseResources(
        effect: Equalizer?,
        track: AudioTrack?,
        engine: OfflineTts?,
    ) {
        // Releases the equalizer, then the track whose session it is attached to, then the engine.
        // Null arguments are skipped by the safe calls.
        FailureIsolatedCleanup.runAll(
            { Log.w(TAG, "Could not release bundled speech resource", it) },
            { effect?.release() },
            { track?.release() },
            { engine?.release() },
        )
    }

    private fun synthesize(text: String, id: Int) {
        // Skips work superseded by a newer speak or a shutdown while the task waited in the queue.
        if (state != State.READY || id != requestId.get()) return
        try {
            val settings = voiceSettings
            // Settings and play() are applied under the lock, so a concurrent stopPlayback from
            // speak or shutdown cannot interleave with them.
            synchronized(playbackLock) {
                audioTrack?.let { track ->
                    applyPlaybackSettings(track, equalizer, settings)
                    track.play()
                }
            }
            // Each chunk of samples is passed to the callback. The callback returns 0 for every
            // stop condition and 1 to keep generating.
            tts?.generateWithCallback(
                text = text,
                sid = 0,
                speed = 1.0f,
            ) { samples ->
                if (state != State.READY || id != requestId.get()) return@generateWithCallback 0
                val track = synchronized(playbackLock) { audioTrack } ?: return@generateWithCallback 0
                // A blocking write paces generation to playback speed. A negative result is an
                // error code and ends the utterance.
                val written = track.write(samples, 0, samples.size, AudioTrack.WRITE_BLOCKING)
                // Checked again because speak or shutdown may have changed the id while the write
                // was blocked. The stale audio already written is then flushed.
                if (state != State.READY || id != requestId.get()) {
                    stopPlayback()
                    0
                } else if (written < 0) {
                    0
                } else {
                    1
                }
            }
        } catch (error: RuntimeException) {
            Log.e(TAG, "Bundled speech generation failed", error)
            // After close, failures are only logged, with no listener message.
            if (state != State.CLOSED) {
                mainHandler.post(callbackGate.guard {
                    listener.onUnavailable("The built-in voice could not speak this message.")
                })
            }
        }
    }

    /**
     * pause then flush drops unplayed samples. It is called from the caller thread and the worker,
     * and it does nothing while no track exists.
     */
    private fun stopPlayback() {
        synchronized(playbackLock) {
            audioTrack?.let { track ->
            try {
                track.pause()
                track.flush()
            } catch (error: IllegalStateException) {
                Log.w(TAG, "Could not stop bundled speech playback", error)
            }
            }
        }
    }

    private fun createAudioTrack(sampleRate: Int): AudioTrack {
        val channel = AudioFormat.CHANNEL_OUT_MONO
        val encoding = AudioFormat.ENCODING_PCM_FLOAT
        // Unsupported rate, channel or encoding combinations yield a negative error code, which is
        // rejected below, as is zero.
        val minimumSize = AudioTrack.getMinBufferSize(sampleRate, channel, encoding)
        if (minimumSize <= 0) throw IllegalStateException("Unsupported bundled voice audio format")
        val attributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
            .build()
        val format = AudioFormat.Builder()
            .setEncoding(encoding)
            .setChannelMask(channel)
            .setSampleRate(sampleRate)
            .build()
        // Stream mode takes samples incrementally. A freshly generated session id gives the
        // equalizer a session used only by this track.
        return AudioTrack(attributes, format, minimumSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE).also { track ->
            if (track.state != AudioTrack.STATE_INITIALIZED) {
                track.release()
                throw IllegalStateException("Could not initialize audio output")
            }
        }
    }

    private fun createEqualizer(track: AudioTrack): Equalizer? {
        var effect: Equalizer? = null
        try {
            // Priority 0 on this track's session. Any failure here returns null, and speech then
            // proceeds without tone control.
            effect = Equalizer(0, track.audioSessionId)
            effect.enabled = true
        } catch (error: RuntimeException) {
            // An effect created but not enabled must still be released.
            if (effect != null) {
                try {
                    effect.release()
                } catch (releaseError: RuntimeException) {
                    Log.w(TAG, "Could not release unavailable voice tone control", releaseError)
                }
            }
            Log.w(TAG, "Voice tone control is unavailable on this device", error)
            effect = null
        }
        return effect
    }

    private fun applyPlaybackSettings(
        track: AudioTrack,
        toneControl: Equalizer?,
        settings: VoiceSettings,
    ) {
        try {
            // A speed or pitch failure is only logged, so volume and tone are still applied.
            track.playbackParams = PlaybackParams()
                .setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_DEFAULT)
                .setSpeed(settings.speed)
                .setPitch(settings.pitch)
        } catch (error: RuntimeException) {
            Log.w(TAG, "Could not apply voice speed or pitch", error)
        }
        track.setVolume(settings.volume)
        toneControl?.let { control ->
            try {
                val levels = control.bandLevelRange
                for (band in 0 until control.numberOfBands) {
                    val bandId = band.toShort()
                    // Center frequencies come in milliHertz, so dividing by 1000 gives Hz. For
                    // example, 1000000 becomes 1000.
                    val frequency = control.getCenterFreq(bandId) / 1000
                    // bandLevelRange holds the minimum and maximum band levels in millibels,
                    // passed as the bounds for the computed level.
                    val level = VoiceSettings.toneBandLevel(
                        settings.tone,
                        frequency,
                        levels[0].toInt(),
                        levels[1].toInt(),
                    )
                    control.setBandLevel(bandId, level.toShort())
                }
            } catch (error: RuntimeException) {
                Log.w(TAG, "Could not apply voice tone", error)
            }
        }
    }

    /**
     * The marker is created only after a full copy. An interrupted copy leaves no marker, so the
     * next start wipes the directory and copies everything again.
     */
    private fun prepareEspeakData(): File {
        val output = File(appContext.filesDir, ESPEAK_DATA_DIR)
        val marker = File(output, ".complete")
        if (marker.isFile) return output
        output.deleteRecursively()
        copyAssetTree(
            assets = appContext.assets,
            assetPath = "$MODEL_DIR/espeak-ng-data",
            output = output,
        )
        if (!marker.createNewFile()) {
            throw IllegalStateException("Could not finish built-in voice setup")
        }
        return output
    }

    private fun copyAssetTree(assets: AssetManager, assetPath: String, output: File) {
        // An asset path with no listed children is treated as a file and copied byte for byte.
        // Otherwise it becomes a directory and is recursed into.
        val children = assets.list(assetPath).orEmpty()
        if (children.isEmpty()) {
            output.parentFile?.mkdirs()
            assets.open(assetPath).use { input ->
                output.outputStream().use { sink -> input.copyTo(sink) }
            }
            return
        }
        // mkdirs returns false when the directory already exists, so isDirectory separates that
        // case from a real failure.
        if (!output.mkdirs() && !output.isDirectory) {
            throw IllegalStateException("Could not create built-in voice data directory")
        }
        children.forEach { child ->
            copyAssetTree(
                assets = assets,
                assetPath = "$assetPath/$child",
                output = File(output, child),
            )
        }
    }

    private fun fail(error: Throwable) {
        Log.e(TAG, "Bundled voice initialization failed", error)
        // The unlocked check skips locking in the common close case. The check is repeated under
        // the lock because shutdown may run in between.
        if (state == State.CLOSED) return
        synchronized(stateLock) {
            if (state == State.CLOSED) return
            state = State.FAILED
            pendingText = null
        }
        // Posted after leaving the lock, so the listener never runs while stateLock is held.
        mainHandler.post(callbackGate.guard { listener.onUnavailable(INITIALIZATION_FAILED) })
    }

    private companion object {
        const val TAG = "TapEyTalkTTS"
        const val MODEL_DIR = "vits-piper-en_US-amy-low"
        const val MODEL_FILE = "en_US-amy-low.onnx"
        const val ESPEAK_DATA_DIR = "bundled-tts/espeak-ng-data-v1"
        const val INITIALIZATION_FAILED = "The built-in English voice is unavailable on this device."
    }
}
