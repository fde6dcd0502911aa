package app.deft.bridge.modules

import android.speech.tts.TextToSpeech
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.SpeechSpec
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.util.Locale

// Queue one utterance on the engine. When SpeechSpec says this request
// flushes, the app's own in-flight speech is dropped first and the engine
// queue is flushed; otherwise the utterance is appended.
internal fun speakUtterance(
    tts: TextToSpeech,
    lang: String?,
    rate: Float,
    pitch: Float,
    request: BridgeRequest,
    module: SpeechModule,
    utteranceId: String,
    id: String,
    text: String,
): BridgeOutcome {
    // A tag such as "fr-CA" gives the fr_CA locale.
    val locale = lang?.let(Locale::forLanguageTag) ?: Locale.getDefault()
    val support = tts.setLanguage(locale)
    // Only an explicitly requested language is rejected; a missing default locale still goes
    // ahead.
    if (lang != null && support < TextToSpeech.LANG_AVAILABLE) {
        return BridgeOutcome.Err("unsupported", "The $lang voice is not installed on this phone")
    }
    tts.setSpeechRate(rate)
    tts.setPitch(pitch)
    val flush = SpeechSpec.flushes(request.webAppId, module.utterances.values.map(Utterance::webAppId))
    if (flush) {
        // This runs before the new id is stored, so the new utterance is not dropped with the old
        // ones.
        module.dropOwn(request.webAppId)
    }
    // The id is stored before speak so that completion callbacks can find the owning app.
    module.utterances[utteranceId] = Utterance(request.webAppId, id)
    val mode = if (flush) {
        TextToSpeech.QUEUE_FLUSH
    } else {
        TextToSpeech.QUEUE_ADD
    }
    if (tts.speak(text, mode, null, utteranceId) != TextToSpeech.SUCCESS) {
        // The entry is removed so that a refused utterance leaves no record waiting for a
        // callback.
        module.utterances.remove(utteranceId)
        return BridgeOutcome.Err("unsupported", "Speech could not start")
    }
    return BridgeOutcome.Ok(buildJsonObject { put("id", JsonPrimitive(id)) })
}
