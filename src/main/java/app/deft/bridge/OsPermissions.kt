package app.deft.bridge

import android.content.Context
import android.content.pm.PackageManager
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runtime OS permissions for web apps: checks what is held, asks the user on
 * screen when that is allowed, and logs every outcome with a short reason.
 */
object OsPermissions {

    /** How long a prompt on screen may wait for the user's answer before the
     *  request is refused. */
    const val ASK_TIMEOUT_MS = 90_000L

    /** How long a prompt in a system window may wait for its answer. */
    const val SYSTEM_TIMEOUT_MS = 60_000L

    private val cooldown = DenyCooldown()

    /**
     * The permissions this package requests in its manifest, read once and
     * cached for the life of the process.
     */
    @Volatile
    private var declaredCache: Set<String>? = null
    /**
     * Concurrent first calls may each read the manifest. Each stores an equal set.
     */
    fun declared(context: Context): Set<String> =
        declaredCache ?: context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions.orEmpty().toSet().also { declaredCache = it }

    /** Drops the cooldown memory kept for [webAppId]. */
    fun forgetApp(webAppId: String) = cooldown.clear(webAppId)

    /**
     * Makes sure [permissions] are held for [webAppId], asking the user on
     * screen when that is allowed.
     *
     * [background] names a request arriving while the app is not in front: no
     * prompt is raised, so anything not already held is refused. Returns null
     * when every permission is held or was granted, or the
     * `os_permission_missing` error to return, carrying [message] or the
     * refusal text.
     */
    suspend fun ensure(
        context: Context,
        webAppId: String,
        background: Boolean,
        permissions: List<String>,
        message: String,
    ): BridgeOutcome.Err? = ensureWith(
        AndroidEnv(context), cooldown, webAppId, background, permissions, message, ASK_TIMEOUT_MS,
    )

    /**
     * The sequence behind [ensure], run over a [PermissionEnv]; [ensure]
     * calls it with a live [AndroidEnv].
     */
    internal suspend fun ensureWith(
        env: PermissionEnv,
        cooldown: DenyCooldown,
        webAppId: String,
        background: Boolean,
        permissions: List<String>,
        message: String,
        timeoutMs: Long,
    ): BridgeOutcome.Err? {
        // Only permissions not yet held are asked for and logged. An empty list counts as
        // satisfied.
        val missing = permissions.filterNot(env::held)
        if (missing.isEmpty()) {
            env.log("system app=$webAppId permission=${permissions.joinToString()} reason=satisfied")
            return null
        }
        // A background request is refused before any manifest, screen or tap state is read.
        if (background) {
            return refuse(message, env, webAppId, missing, "background")
        }
        val declared = env.declared()
        val onScreen = env.onScreen(webAppId)
        val tap = env.tapRecent(webAppId)
        if (!RuntimePermissions.canAsk(missing, declared, onScreen, tap)) {
            // When several checks fail, the first in this order is the logged reason: undeclared,
            // then off screen, then no tap.
            val reason = when {
                missing.any { it !in declared } -> "undeclared"
                !onScreen -> "not on screen"
                else -> "no tap"
            }
            return refuse(message, env, webAppId, missing, reason)
        }
        // A recent refusal is answered from the cooldown without prompting again.
        cooldown.lastRefusal(webAppId, missing, env.nowMs())?.let {
            return refuse(message, env, webAppId, missing, "cooldown", RuntimePermissions.refusalMessage(message, it))
        }
        // The tap is spent only after the cooldown check, so a refusal answered from the cooldown
        // leaves the tap unspent.
        if (!env.spendTapForAsk(webAppId, UserGesture.AskKind.SYSTEM)) {
            return refuse(message, env, webAppId, missing, "tap spent")
        }
        // This is set inside the block so that a timeout and a busy slot can be told apart after
        // it.
        var started: RuntimePermissions.Answer? = null
        // The block returns true, so a null here can only mean the timeout elapsed. That keeps it
        // apart from askOnScreen itself returning null, which means the slot is busy.
        withTimeoutOrNull(timeoutMs) {
            started = env.askOnScreen(webAppId, missing)
            true
        } ?: return refuse(message, env, webAppId, missing, "timeout")
        // No answer means another prompt holds the slot.
        val answer = started ?: return refuse(message, env, webAppId, missing, "slot busy")
        return if (answer == RuntimePermissions.Answer.GRANTED) {
            env.refreshGesture(webAppId)
            env.log("system app=$webAppId permission=${missing.joinToString()} reason=allowed")
            null
        } else {
            // Only a refusal is recorded. A grant leaves the cooldown untouched.
            cooldown.record(webAppId, missing, answer, env.nowMs())
            val reason = if (answer == RuntimePermissions.Answer.BLOCKED) "blocked in settings" else "denied by user"
            refuse(message, env, webAppId, missing, reason, RuntimePermissions.refusalMessage(message, answer))
        }
    }

    /**
     * This logs the reason with the missing permissions. The returned text defaults to [message].
     */
    private fun refuse(
        message: String,
        env: PermissionEnv,
        webAppId: String,
        missing: List<String>,
        reason: String,
        text: String = message,
    ): BridgeOutcome.Err {
        env.log("system app=$webAppId permission=${missing.joinToString()} reason=$reason")
        return refused(text)
    }

    private fun refused(message: String) =
        BridgeOutcome.Err("os_permission_missing", message)
}
