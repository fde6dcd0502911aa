package app.deft.bridge

import android.content.Context
import android.os.SystemClock
import android.util.Log

import app.deft.catalog.Capability
import app.deft.catalog.Risk
import app.deft.catalog.isGranted
import app.deft.data.AppRepository
import app.deft.special.SystemAccess
import app.deft.ui.consent.ConsentActivity
import app.deft.ui.special.SpecialGrantActivity

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Android-backed [SpecialEnv]. It reads an ask's state from [AppRepository]
 * and opens the grant and consent sheets on the WebApp's [HostSurface]. Only
 * one sheet runs at a time, serialized through [RequestSlot]. Each sheet's
 * result comes back through a token registered with [SpecialAsks].
 */
internal class SpecialAndroidEnv(
    val context: Context,
    private val repository: AppRepository,
    private val slot: RequestSlot,
) : SpecialEnv {

    override suspend fun state(webAppId: String, capability: Capability): SpecialState {
        // A null access means the capability has no system toggle, so systemOff stays false.
        val access = SystemAccess.forAsk(capability)
        return withContext(Dispatchers.IO) {
            val declared = capability in repository.declaredCapabilities(webAppId)
            val granted = repository.grantLevel(webAppId, capability).isGranted()
            val denied = repository.deniedByUser(webAppId, capability)
            // No exclusive group, no holder, or this app as the holder all count as not held by
            // another.
            val exclusiveHeld = capability.exclusiveGroup?.let { g ->
                repository.specialHolder(g)?.let { it != webAppId }
            } ?: false
            SpecialState(
                declared = declared,
                granted = granted,
                deniedByUser = denied,
                heldByOther = exclusiveHeld,
                systemOff = access != null && !access.isGranted(context),
            )
        }
    }

    override fun onScreen(webAppId: String): Boolean = HostSurfaces.forApp(webAppId) != null

    override fun tapRecent(webAppId: String): Boolean = UserGesture.recent(webAppId)

    override fun spendTapForAsk(webAppId: String, kind: UserGesture.AskKind): Boolean =
        UserGesture.spendForAsk(webAppId, kind)

    override fun refreshGesture(webAppId: String) = UserGesture.refreshAfterAllow(webAppId)

    // Uptime (NOT wall clock), so changing the system clock can't move the window.
    override fun nowMs(): Long = SystemClock.uptimeMillis()

    override fun log(line: String) {
        Log.i("DeftAsk", line)
    }

    override suspend fun openSheet(
        webAppId: String,
        capability: Capability,
        needSystem: Boolean,
    ): Boolean {
        // Non-special capabilities go through the regular consent sheet.
        if (capability.risk != Risk.SPECIAL) return openConsentSheet(webAppId, listOf(capability))
        // Without a host surface this returns false before taking the slot, so no sheet can open
        // off-screen.
        val surface = HostSurfaces.forApp(webAppId) ?: return false
        return slot.tryRun {
            // Each ask gets a fresh token, so a result for an earlier sheet cannot resolve this
            // one.
            val askToken = UUID.randomUUID().toString()
            // Open the rendezvous BEFORE the sheet can possibly resolve it.
            val resolved = SpecialAsks.open(askToken)
            try {
                val intent = SpecialGrantActivity.intent(
                    context, webAppId, capability, askToken, true, needSystem,
                )
                // Launching the sheet is main-thread work.
                val launched = withContext(Dispatchers.Main) {
                    surface.openSpecialSheet(intent)
                }
                // A failed launch returns false at once without waiting.
                if (!launched) false
                else {
                    // Wait for the sheet to close, at most two minutes.
                    withTimeoutOrNull(120_000) { resolved.await() }
                    // True means the sheet was launched, not that the user allowed it. It is
                    // returned both when the sheet resolves and when the two minutes run out.
                    true
                }
            } finally {
                // Runs on every exit, including a failed launch, a timeout or a cancellation, so
                // no token stays registered after this ask ends.
                SpecialAsks.forget(askToken)
            }
        } ?: false // slot busy
    }

    override suspend fun openConsentSheet(
        webAppId: String,
        capabilities: List<Capability>,
    ): Boolean {
        val surface = HostSurfaces.forApp(webAppId) ?: return false
        // An unknown app returns false before taking the slot.
        val app = repository.getApp(webAppId) ?: return false
        return slot.tryRun {
            val token = UUID.randomUUID().toString()
            val resolved = SpecialAsks.open(token)
            try {
                // A null intent leaves the slot with false, and the finally block still forgets
                // the token.
                val intent = ConsentActivity.pointOfUseIntent(context, app, capabilities, token)
                    ?: return@tryRun false
                // Launching is main-thread work, as above.
                val launched = withContext(Dispatchers.Main) {
                    surface.openSpecialSheet(intent)
                }
                if (!launched) false
                else {
                    withTimeoutOrNull(120_000) { resolved.await() }
                    true
                }
            } finally {
                SpecialAsks.forget(token)
            }
        } ?: false
    }
}
