package app.deft.bridge.modules

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import app.deft.bridge.BridgeErrors
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.HostSurfaces
import app.deft.bridge.OsPermissions
import app.deft.bridge.SpeechSpec
import app.deft.bridge.jsonArg
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * `speech.*` bridge methods: text to speech (speak, stop, voices) and speech to text
 * (recognize, cancel). Finished utterances are reported as `speech.done` / `speech.error`
 * `{ id }`; partial transcripts as `speech.partial { text }`.
 */
class SpeechModule(internal val context: Context) : BridgeModule {

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The text-to-speech engine, created on first use. */
    @Volatile internal var engine: Engine? = null
    private val engineLock = Mutex()

    /** Engine utterance id → the app and id it was queued for. */
    internal val utterances = ConcurrentHashMap<String, Utterance>()

    /** The engine utterance id being spoken now, or null. */
    @Volatile private var speaking: String? = null
    private val ids = AtomicLong(0)

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome = when (request.method) {
        "speech.speak" -> speak(request)
        "speech.stop" -> stop(request)
        "speech.voices" -> voices()
        "speech.recognize" -> recognize(request)
        "speech.cancel" -> {
            withContext(Dispatchers.Main) { cancelListening(request.webAppId) }
            BridgeOutcome.Ok()
        }
        else -> BridgeOutcome.Err("unsupported", request.method)
    }

    private suspend fun speak(request: BridgeRequest): BridgeOutcome {
        val text = jsonArg(request.args, "text") ?: return BridgeOutcome.Err("invalid_args", "text required")
        val lang = jsonArg(request.args, "lang")
        if (lang != null && !SpeechSpec.isLangTag(lang)) {
            return BridgeOutcome.Err("invalid_args", "lang must be a language tag such as en-US")
        }
        val rate = SpeechSpec.rateOrPitch(jsonArg(request.args, "rate"))
            ?: return BridgeOutcome.Err("invalid_args", "rate must be a number")
        val pitch = SpeechSpec.rateOrPitch(jsonArg(request.args, "pitch"))
            ?: return BridgeOutcome.Err("invalid_args", "pitch must be a number")
        val utteranceId = "u${ids.incrementAndGet()}"
        val id = jsonArg(request.args, "id") ?: utteranceId
        val tts = readyEngine() ?: return noEngine()
        return speakUtterance(tts, lang, rate, pitch, request, this, utteranceId, id, text)
    }

    private suspend fun stop(request: BridgeRequest): BridgeOutcome {
        val owners = utterances.values.map(Utterance::webAppId)
        val current = speaking?.let { utterances[it]?.webAppId }
        val stopped = SpeechSpec.mayStop(request.webAppId, current, owners)
        if (stopped) {
            dropOwn(request.webAppId)
            engine?.tts?.stop()
        }
        return BridgeOutcome.Ok(buildJsonObject { put("stopped", JsonPrimitive(stopped)) })
    }

    private suspend fun voices(): BridgeOutcome {
        val tts = readyEngine() ?: return noEngine()
        return BridgeOutcome.Ok(JsonArray(voiceItems(tts)))
    }

    /** Forgets [webAppId]'s queued utterances, so no event is sent for them. */
    internal fun dropOwn(webAppId: String) {
        utterances.entries.removeIf { it.value.webAppId == webAppId }
    }

    /** The engine once its init has finished, or null when no engine could start. */
    private suspend fun readyEngine(): TextToSpeech? {
        val current = engineLock.withLock {
            engine ?: withContext(Dispatchers.Main) {
                val ready = CompletableDeferred<Boolean>()
                val tts = TextToSpeech(context) { status -> ready.complete(status == TextToSpeech.SUCCESS) }
                tts.setOnUtteranceProgressListener(progress)
                Engine(tts, ready)
            }.also { engine = it }
        }
        if (withTimeoutOrNull(ENGINE_TIMEOUT_MS) { awaitReady(current) } == true) return current.tts
        releaseEngine(this, current)
        return null
    }

    private val progress = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String) {
            speaking = utteranceId
        }

        override fun onDone(utteranceId: String) = finish(utteranceId, "speech.done", null)

        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String) = finish(utteranceId, "speech.error", TextToSpeech.ERROR)

        override fun onError(utteranceId: String, errorCode: Int) = finish(utteranceId, "speech.error", errorCode)

        override fun onStop(utteranceId: String, interrupted: Boolean) {
            utterances.remove(utteranceId)
            if (speaking == utteranceId) speaking = null
        }
    }

    private fun finish(utteranceId: String, event: String, code: Int?) {
        if (speaking == utteranceId) speaking = null
        val done = utterances.remove(utteranceId) ?: return
        val payload = buildJsonObject {
            put("id", JsonPrimitive(done.id))
            if (code != null) put("code", JsonPrimitive(code))
        }.toString()
        scope.launch { finishUtterance(done, event, payload) }
    }

    private suspend fun recognize(request: BridgeRequest): BridgeOutcome {
        // The microphone is used only while the app is on screen.
        if (HostSurfaces.forRequest(request) == null) {
            return BridgeOutcome.Err("unsupported", BridgeErrors.NOT_ON_SCREEN)
        }
        val lang = jsonArg(request.args, "lang")
        if (lang != null && !SpeechSpec.isLangTag(lang)) {
            return BridgeOutcome.Err("invalid_args", "lang must be a language tag such as en-US")
        }
        val offline = jsonArg(request.args, "offline") == "true"
        OsPermissions.ensure(
            context, request.webAppId, request.background,
            listOf(Manifest.permission.RECORD_AUDIO),
            "Microphone permission not granted to the launcher",
        )?.let { return it }
        val webAppId = request.webAppId
        if (!withContext(Dispatchers.Main) { SpeechRecognizer.isRecognitionAvailable(context) }) {
            return BridgeOutcome.Err("unsupported", "Speech recognition is not available on this phone")
        }
        val onDevice = offline && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
        val entry = withContext(Dispatchers.Main) { createListening(webAppId, onDevice, this@SpeechModule, lang, offline) }
            ?: return BridgeOutcome.Err(BridgeErrors.IN_USE, "Already listening")
        return try {
            awaitOutcome(entry)
        } finally {
            withContext(NonCancellable + Dispatchers.Main) { destroyRecognizer(webAppId, entry) }
        }
    }

    internal fun listener(webAppId: String, entry: Listening): RecognitionListener =
        SpeechRecognitionListener(this, webAppId, entry)

    internal fun recognizerIntent(lang: String?, offline: Boolean): Intent =
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1 + SpeechSpec.MAX_ALTERNATIVES)
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, offline)
            .apply { lang?.let { putExtra(RecognizerIntent.EXTRA_LANGUAGE, it) } }

    /** The best transcript in [results], or null when there is none. */
    internal fun firstResult(results: Bundle?): String? =
        results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.takeIf { it.isNotBlank() }

    internal fun resultJson(text: String, alternatives: List<String>): JsonObject = buildJsonObject {
        put("text", JsonPrimitive(text))
        put("alternatives", buildJsonArray { alternatives.forEach { add(JsonPrimitive(it)) } })
    }

    internal fun errorOutcome(error: Int): BridgeOutcome = when (error) {
        SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
            BridgeOutcome.Err("cancelled", "Nothing was recognized")
        SpeechRecognizer.ERROR_CLIENT -> BridgeOutcome.Err("cancelled", "Listening was cancelled")
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
            BridgeOutcome.Err("os_permission_missing", "Microphone permission not granted to the launcher")
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> BridgeOutcome.Err(BridgeErrors.IN_USE, "The recognizer is busy")
        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_SERVER ->
            BridgeOutcome.Err("network_error", "Speech recognition needs the network (error $error)")
        else -> BridgeOutcome.Err("unsupported", "Speech recognition failed (error $error)")
    }

    private fun noEngine() = BridgeOutcome.Err("unsupported", "Text to speech is not available on this phone")

    companion object {
        private const val ENGINE_TIMEOUT_MS = 5_000L

        /** webAppId → its listening session; at most one per app. */
        internal val listening = ConcurrentHashMap<String, Listening>()

        /** Stops [webAppId]'s listening, if any, settling its request as cancelled. */
        fun stopListeningFor(webAppId: String) {
            if (!listening.containsKey(webAppId)) return
            Handler(Looper.getMainLooper()).post { cancelListening(webAppId) }
        }
    }
}
