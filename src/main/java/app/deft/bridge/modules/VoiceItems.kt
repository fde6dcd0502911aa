package app.deft.bridge.modules

import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// List the engine's voices sorted by name, each with its language tag and
// whether it works without a network connection.
internal fun voiceItems(tts: TextToSpeech): List<JsonObject> = tts.voices
    .orEmpty()
    .sortedBy(Voice::getName)
    .map { voice ->
        buildJsonObject {
            // Sorting by name gives callers a stable order across calls.
            put("name", JsonPrimitive(voice.name))
            // A locale becomes a tag such as "en-US".
            put("lang", JsonPrimitive(voice.locale.toLanguageTag()))
            // This is inverted so that true means the voice works offline.
            put("offline", JsonPrimitive(!voice.isNetworkConnectionRequired))
        }
    }
