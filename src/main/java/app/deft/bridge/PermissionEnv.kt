package app.deft.bridge

/**
 * Everything [RuntimePermissions] needs from the world outside it: the clock,
 * the log, the gestures, the declared permissions, the system's grants, and
 * the on-screen ask.
 *
 * [askOnScreen] is the one suspending call.
 */
interface PermissionEnv {
    fun nowMs(): Long

    fun log(line: String)

    fun declared(): Set<String>

    fun held(permission: String): Boolean

    /** Refreshes the gesture recorded for the web app. */
    fun refreshGesture(webAppId: String)

    /** Whether the web app had a recent tap. */
    fun tapRecent(webAppId: String): Boolean

    /**
     * Whether the web app is on-screen.
     * @param webAppId The web app to act on.
     */
    fun onScreen(webAppId: String): Boolean

    /**
     * Spend a recent tap on an ask.
     * @param webAppId The web app to act on.
     * @param kind The kind of ask the spent tap is for.
     */
    fun spendTapForAsk(webAppId: String, kind: UserGesture.AskKind): Boolean

    /**
     * This is the only suspend member, so every other check completes without suspending.
     */
    suspend fun askOnScreen(
        webAppId: String,
        permissions: List<String>,
    ): RuntimePermissions.Answer?
}
