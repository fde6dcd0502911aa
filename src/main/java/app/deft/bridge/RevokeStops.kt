/*
 * Stops live features of a web app whose capability grants are gone. recheck reads the current
 * grants, toStop turns the missing ones into features, and stop shuts each feature down. Torch,
 * audio and sensor stops run on the caller's context, while clipboard and speech stops run on the
 * main dispatcher. Each stop is wrapped in runCatching so that a throw does not propagate to the
 * caller.
 */
package app.deft.bridge

import android.content.Context

import app.deft.DeftApp
import app.deft.bridge.modules.AudioRoute
import app.deft.bridge.modules.ClipboardModule
import app.deft.bridge.modules.SensorsModule
import app.deft.bridge.modules.SpeechModule
import app.deft.bridge.modules.TorchState
import app.deft.catalog.Capability

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object RevokeStops {

    enum class Live { CLIPBOARD_WATCH, SENSORS, SPEECH, TORCH, AUDIO_ROUTE }

    fun toStop(granted: Set<Capability>): Set<Live> = buildSet {
        if (Capability.CLIPBOARD_WATCH !in granted) add(Live.CLIPBOARD_WATCH)
        if (Capability.SENSORS !in granted) add(Live.SENSORS)
        // Speech needs both grants, so losing only the microphone still stops recognition.
        if (Capability.SPEECH_RECOGNIZE !in granted || Capability.MICROPHONE !in granted) {
            add(Live.SPEECH)
        }
        if (Capability.TORCH !in granted) add(Live.TORCH)
        if (Capability.AUDIO_CONTROL !in granted) add(Live.AUDIO_ROUTE)
    }

    suspend fun stop(context: Context, webAppId: String, live: Set<Live>) {
        // Returning early skips the main-dispatcher switch when nothing needs stopping.
        if (live.isEmpty()) return
        if (Live.TORCH in live) {
            runCatching { TorchState.offFor(webAppId, context) }
        }
        if (Live.AUDIO_ROUTE in live) {
            runCatching { AudioRoute.resetFor(webAppId, context) }
        }
        if (Live.SENSORS in live) {
            runCatching { SensorsModule.stopFor(webAppId) }
            runCatching {
                StepStore.get(context).stopIfUnheld(DeftApp.instance.repository)
            }
        }
        // Both main-thread stops share one runCatching, so a throw from the clipboard calls also
        // skips the speech stop.
        runCatching {
            withContext(Dispatchers.Main) {
                if (Live.CLIPBOARD_WATCH in live) {
                    ClipboardModule.stopFor(webAppId)
                    ClipboardModule.stopIme(webAppId)
                }
                if (Live.SPEECH in live) SpeechModule.stopListeningFor(webAppId)
            }
        }
    }

    suspend fun recheck(webAppId: String) {
        val app = DeftApp.instance
        stop(app, webAppId, toStop(app.repository.grantedCapabilities(webAppId).toSet()))
    }
}
