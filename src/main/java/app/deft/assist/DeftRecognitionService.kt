/*
 * Proxies speech recognition to another installed recognizer. Each start request lists the
 * services that advertise the recognition interface and lets RoleSpec.pickRecognizer choose one,
 * given this package's name. It then opens a SpeechRecognizer bound to that choice, and the
 * Forward listener relays its callbacks to the caller's Callback. Only one inner recognizer exists
 * at a time, and it is torn down before each new start, on cancel and on destroy.
 */
package app.deft.assist

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.SpeechRecognizer

import app.deft.roles.RoleSpec

/**
 * Recognition service that forwards every request to another installed recognizer, chosen by
 * [RoleSpec.pickRecognizer], and relays its callbacks back to the caller.
 */
class DeftRecognitionService : RecognitionService() {

    private var inner: SpeechRecognizer? = null

    private fun target(): ComponentName? {
        // A failing package query becomes an empty list, so pickRecognizer still decides instead
        // of the exception escaping.
        val advertised = runCatching {
            packageManager.queryIntentServices(Intent(RecognitionService.SERVICE_INTERFACE), 0)
                .mapNotNull { it.serviceInfo }
                .map { ComponentName(it.packageName, it.name).flattenToString() }
        }.getOrElse { emptyList() }
        // Candidates are flattened "package/class" strings; a null pick or an unparsable choice
        // gives a null target.
        return RoleSpec.pickRecognizer(advertised, packageName)?.let(ComponentName::unflattenFromString)
    }

    override fun onStartListening(recognizerIntent: Intent, listener: Callback) {
        // Releasing first stops an earlier session's recognizer from running alongside the new
        // one.
        release()
        // The caller gets ERROR_CLIENT when there is no target. runCatching absorbs a throwing
        // callback, and .let {} turns the result into Unit so it can be returned.
        val component = target() ?: return runCatching { listener.error(SpeechRecognizer.ERROR_CLIENT) }.let { }
        val recognizer = runCatching { SpeechRecognizer.createSpeechRecognizer(this, component) }.getOrNull()
            ?: return runCatching { listener.error(SpeechRecognizer.ERROR_CLIENT) }.let { }
        inner = recognizer
        recognizer.setRecognitionListener(Forward(listener))
        recognizer.startListening(recognizerIntent)
    }

    override fun onStopListening(listener: Callback) {
        // Stopping keeps inner, so results of the stopped session can still arrive through
        // Forward.
        inner?.stopListening()
    }

    override fun onCancel(listener: Callback) = release()

    override fun onDestroy() {
        release()
        super.onDestroy()
    }

    private fun release() {
        inner?.run {
            // Each step is wrapped on its own, so a throwing cancel still lets destroy run, and
            // inner is cleared either way.
            runCatching { cancel() }
            runCatching { destroy() }
        }
        inner = null
    }

    private class Forward(private val to: Callback) : RecognitionListener {
        /**
         * Null bundles and buffers are replaced with empty ones because Callback takes non-null
         * values.
         */
        override fun onReadyForSpeech(params: Bundle?) = runCatching { to.readyForSpeech(params ?: Bundle()) }.let { }
        override fun onBeginningOfSpeech() = runCatching { to.beginningOfSpeech() }.let { }
        override fun onRmsChanged(rmsdB: Float) = runCatching { to.rmsChanged(rmsdB) }.let { }
        override fun onBufferReceived(buffer: ByteArray?) = runCatching { to.bufferReceived(buffer ?: ByteArray(0)) }.let { }
        override fun onEndOfSpeech() = runCatching { to.endOfSpeech() }.let { }
        override fun onError(error: Int) = runCatching { to.error(error) }.let { }
        override fun onResults(results: Bundle?) = runCatching { to.results(results ?: Bundle()) }.let { }
        override fun onPartialResults(partialResults: Bundle?) = runCatching { to.partialResults(partialResults ?: Bundle()) }.let { }
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }
}
