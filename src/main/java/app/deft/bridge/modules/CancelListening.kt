package app.deft.bridge.modules

import app.deft.bridge.BridgeOutcome

// Stop one app's microphone and settle its pending request with
// {cancelled}. Returns null if the app was not listening, otherwise
// whether the pending request was completed by this call.
internal fun cancelListening(webAppId: String): Boolean? = SpeechModule.listening.remove(webAppId)?.let { entry ->
    entry.recognizer.cancel()
    // complete returns false if the listener already settled the request, so the result is false
    // then.
    entry.result.complete(BridgeOutcome.Err("cancelled", "Listening was cancelled"))
}
