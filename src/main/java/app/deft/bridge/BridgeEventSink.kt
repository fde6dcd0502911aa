package app.deft.bridge

/**
 * A live event target for a module that pushes events back to a caller.
 */
internal interface BridgeEventSink {
    /** Identity of the web app this sink delivers to. */
    val webAppId: String

    /** True for a home-screen widget sink. */
    val isWidget: Boolean get() = false

    /** Whether this sink wants [event]; by default every event. */
    fun listensFor(event: String): Boolean = true

    /** Delivers [event] to the caller. [payloadJson] is the event's JSON payload text. */
    fun dispatchEvent(event: String, payloadJson: String)
}
