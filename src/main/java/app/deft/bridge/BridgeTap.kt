/*
 * Declares hooks that observe bridge method calls, emitted events with JSON payloads, call results
 * and event subscriptions.
 */
package app.deft.bridge

interface BridgeTap {
    fun call(method: String)

    fun event(event: String, payloadJson: String)

    fun result(method: String, ok: Boolean, code: String?)

    fun subscribe(event: String)
}
