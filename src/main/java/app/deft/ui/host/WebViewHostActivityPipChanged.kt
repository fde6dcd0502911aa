/*
 * Delivers a pip.changed event with its payload for an app id.
 */
package app.deft.ui.host

internal class WebViewHostActivityPipChanged(private val id: String, private val payload: String) {
    suspend operator fun invoke() {
        val service = app.deft.bridge.BridgeService.instanceOrNull()
        // A live bridge service takes the event directly.
        if (service != null) {
            service.emit(id, "pip.changed", payload)
        } else {
            // With no bridge service instance, the repository queues the event instead.
            app.deft.DeftApp.instance.repository.enqueueEvent(id, "pip.changed", payload)
        }
    }
}
