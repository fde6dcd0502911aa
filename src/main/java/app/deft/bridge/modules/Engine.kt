package app.deft.bridge.modules

import android.speech.tts.TextToSpeech
import kotlinx.coroutines.CompletableDeferred

/** A loaded TTS engine + whether its async init has finished. */
internal class Engine(val tts: TextToSpeech, val ready: CompletableDeferred<Boolean>)
