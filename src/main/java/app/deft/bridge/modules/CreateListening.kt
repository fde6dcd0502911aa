package app.deft.bridge.modules

import android.speech.SpeechRecognizer
import kotlinx.coroutines.CompletableDeferred

// Start listening for an app, at most one session per webAppId. Uses the
// on-device recognizer when onDevice is set. Returns the new session, or
// null if the app is already listening.
internal fun createListening(
    webAppId: String,
    onDevice: Boolean,
    module: SpeechModule,
    lang: String?,
    offline: Boolean,
): Listening? {
    if (SpeechModule.listening.containsKey(webAppId)) return null
    val recognizer =
        if (onDevice) {
            SpeechRecognizer.createOnDeviceSpeechRecognizer(module.context)
        } else {
            @Suppress("DEPRECATION")
            SpeechRecognizer.createSpeechRecognizer(module.context)
        }
    val entry = Listening(recognizer, CompletableDeferred())
    // The entry is registered before listening starts, so cancelListening can find and settle it
    // at once.
    SpeechModule.listening[webAppId] = entry
    // The listener is attached before startListening so that no early callback is missed.
    recognizer.setRecognitionListener(module.listener(webAppId, entry))
    recognizer.startListening(module.recognizerIntent(lang, offline))
    return entry
}
