package app.deft.bridge

import app.deft.catalog.Capability

/**
 * Everything the special-permission bridge needs from Android and the rest
 * of the host, kept behind one seam so the logic is testable without a phone.
 */
interface SpecialEnv {
    /** Opens the capability's system sheet and resolves when it closes. */
    suspend fun openSheet(
        webAppId: String,
        capability: Capability,
        needSystem: Boolean,
    ): Boolean

    /** Opens one consent sheet for several capabilities and resolves when
     *  the user is done with it. */
    suspend fun openConsentSheet(webAppId: String, capabilities: List<Capability>): Boolean

    /** The capability's current grant state. */
    suspend fun state(webAppId: String, capability: Capability): SpecialState

    /** Whether a recent tap may be spent on this kind of ask for the web app. */
    fun spendTapForAsk(webAppId: String, kind: UserGesture.AskKind): Boolean

    /** Refreshes the gesture record for the web app. */
    fun refreshGesture(webAppId: String)

    /** Whether a recent tap is on record for this web app. */
    fun tapRecent(webAppId: String): Boolean

    /** Whether the named web app is the one on screen. */
    fun onScreen(webAppId: String): Boolean

    /** The adapter's own clock. */
    fun nowMs(): Long
    /**
     * One diagnostic line from the bridge; where it ends up is left to the adapter.
     */
    fun log(line: String)
}
