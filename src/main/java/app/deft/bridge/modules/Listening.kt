package app.deft.bridge.modules

import android.speech.SpeechRecognizer
import app.deft.bridge.BridgeOutcome
import kotlinx.coroutines.CompletableDeferred

/** One in-flight speech recognition and its pending result. */
internal class Listening(
    val recognizer: SpeechRecognizer,
    val result: CompletableDeferred<BridgeOutcome>,
)
