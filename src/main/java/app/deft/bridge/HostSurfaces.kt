package app.deft.bridge

import android.content.Context

import app.deft.bridge.modules.AudioRoute
import app.deft.bridge.modules.ClipboardModule
import app.deft.bridge.modules.SensorsModule
import app.deft.bridge.modules.SpeechModule
import app.deft.bridge.modules.TorchState

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.delay

/**
 * Webapp id to the [HostSurface] it is rendered into, either a full screen or a preview.
 * Surfaces are held weakly.
 *
 * Keyed by webapp id ([BridgeRequest.webAppId]).
 */
object HostSurfaces {
    /**
     * Weak values let a discarded surface be collected. Its stale entry then reads as null from
     * forApp until it is overwritten.
     */
    private val surfaces = ConcurrentHashMap<String, WeakReference<HostSurface>>()

    /** Slot for the request waiting on a dialog's answer. */
    internal val dialogSlot = RequestSlot()

    /**
     * The webapp renders into [surface] from now on. Overwrites any prior mapping.
     */
    fun register(webAppId: String, surface: HostSurface) {
        surfaces[webAppId] = WeakReference(surface)
    }

    /**
     * [register], but only if the app is not already rendered into a *different* live surface.
     * The check is atomic with the write ([ConcurrentHashMap.compute]). Re-registering the same
     * surface succeeds.
     *
     * @param surface The surface about to render.
     * @return true if the app is now rendered into [surface]; false if another live surface
     *   owns it.
     */
    fun registerIfFree(
        webAppId: String,
        surface: HostSurface,
    ): Boolean {
        var held = false
        // compute runs atomically for this key, so two surfaces racing to register cannot both
        // succeed. A reference whose surface was collected counts as free.
        surfaces.compute(webAppId) { _, ref ->
            val current = ref?.get()
            if (current == null || current == surface) {
                // Set inside the lambda because compute's return value is the new mapping, not
                // whether this call won.
                held = true
                WeakReference(surface)
            } else {
                // Another live surface owns the id. Keep it, and refuse this render.
                ref
            }
        }
        return held
    }

    /**
     * Forget [webAppId]'s surface, but only if it is still [surface], so that a surface
     * that has been superseded cannot remove its successor's entry.
     *
     * @return true if [surface] still owned the entry and was removed, false otherwise.
     */
    fun unregister(
        webAppId: String,
        surface: HostSurface,
    ): Boolean {
        var removed = false
        // Returning null from computeIfPresent removes the entry. A collected reference never
        // equals surface, so it is left in place.
        surfaces.computeIfPresent(webAppId) { _, ref ->
            if (ref.get() == surface) {
                removed = true
                null
            } else {
                ref
            }
        }
        return removed
    }

    fun forApp(webAppId: String): HostSurface? = surfaces[webAppId]?.get()

    /**
     * The surface for [request], subject to its [BridgeRequest.background] flag.
     *
     * @param request The intercepted request and its background flag.
     * @return The surface to deliver into, or null for no screen.
     */
    fun forRequest(request: BridgeRequest): HostSurface? = visibleTo(forApp(request.webAppId), request.background)

    /**
     * [surface], unless [background] and it is a preview.
     */
    internal fun visibleTo(
        surface: HostSurface?,
        background: Boolean,
    ): HostSurface? = surface?.takeUnless { background && it.isPreview }

    /**
     * The webapp has left the screen: turns off its torch, resets its audio route and
     * stops its sensors, speech listening and clipboard work.
     */
    fun leftScreen(
        webAppId: String,
        context: Context,
    ) {
        // Each module is keyed by webapp id, so only this app's torch, route, sensors, speech and
        // clipboard work are affected.
        TorchState.offFor(webAppId, context)
        AudioRoute.resetFor(webAppId, context)
        SensorsModule.stopFor(webAppId)
        SpeechModule.stopListeningFor(webAppId)
        ClipboardModule.stopFor(webAppId)
    }

    /**
     * Waits until [webAppId] has left its surface and then come back onto one, by polling.
     *
     * @param leaveWaitMs Time allowed for it to leave its current surface.
     * @param timeoutMs Time allowed, once it has left, for it to come back.
     * @param pollMs Poll interval.
     * @return true once it has come back; false if it did not leave within [leaveWaitMs] or
     *   did not return within [timeoutMs].
     */
    @Suppress("ReturnCount")
    suspend fun awaitReturn(
        webAppId: String,
        leaveWaitMs: Long = 3_000L,
        timeoutMs: Long = 120_000L,
        pollMs: Long = 150L,
    ): Boolean {
        // elapsed counts only the delays. Defaults give 3000 / 150 = 20 polls before giving up,
        // and the wall time can run longer.
        var elapsed = 0L
        while (forApp(webAppId) != null) {
            // Checked before sleeping, so a zero leaveWaitMs fails at once if the app is still on
            // a surface.
            if (elapsed >= leaveWaitMs) return false
            delay(pollMs)
            elapsed += pollMs
        }
        // Restarted so the timeoutMs window begins only once the app has actually left.
        elapsed = 0L
        while (forApp(webAppId) == null) {
            if (elapsed >= timeoutMs) return false
            delay(pollMs)
            elapsed += pollMs
        }
        return true
    }
}
