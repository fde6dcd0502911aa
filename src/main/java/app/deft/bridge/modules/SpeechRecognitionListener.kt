/*
 * Bridges recognizer callbacks to the app: each partial hypothesis is sent as a speech.partial
 * event, while the final result or an error completes the session's deferred, which awaitOutcome
 * suspends on. Only the first completion takes effect, so a result arriving after cancelListening
 * has settled the session is dropped.
 */
package app.deft.bridge.modules

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeService
import app.deft.bridge.SpeechSpec
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// The RecognitionListener for one session. It captures the owning
// webAppId and completes its own Listening entry. BridgeService.emit is
// a suspend function, so partial results launch a coroutine on
// module.scope.
internal class SpeechRecognitionListener(
    private val module: SpeechModule,
    private val webAppId: String,
    private val entry: Listening,
) : RecognitionListener {

    /**
     * Lifecycle and audio-level callbacks are ignored; only results and errors affect the session.
     */
    override fun onReadyForSpeech(params: Bundle?) = Unit
    override fun onBeginningOfSpeech() = Unit
    override fun onRmsChanged(rmsdB: Float) = Unit
    override fun onBufferReceived(buffer: ByteArray?) = Unit
    override fun onEndOfSpeech() = Unit
    override fun onEvent(eventType: Int, params: Bundle?) = Unit

    override fun onPartialResults(partialResults: Bundle?) {
        // A partial bundle without a first result sends nothing.
        val text = module.firstResult(partialResults) ?: return
        val payload =
            buildJsonObject {
                put("text", JsonPrimitive(text))
            }.toString()
        // With no running service instance the partial event is dropped.
        module.scope.launch { BridgeService.instanceOrNull()?.emit(webAppId, "speech.partial", payload) }
    }

    override fun onResults(results: Bundle?) {
        val alternatives = SpeechSpec.alternatives(
            results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION),
        )
        // An empty string replaces a missing first result, so onResults always completes with Ok.
        entry.result.complete(
            BridgeOutcome.Ok(module.resultJson(module.firstResult(results).orEmpty(), alternatives)),
        )
    }

    override fun onError(error: Int) {
        entry.result.complete(module.errorOutcome(error))
    }
}
