package app.deft.bridge

import android.content.Context
import app.deft.catalog.Capability
import app.deft.catalog.Risk
import app.deft.data.AppRepository

/**
 * Asks the user for consent or special access when a capability is not yet satisfied.
 *
 * The decision logic in [ensureWith] and [ensureConsentWith] only talks to [SpecialEnv] and
 * [DenyCooldown]; [ensure] and [ensureConsent] bind it to the Android host.
 */
object SpecialAsk {

    sealed interface Outcome {
        /** The ask was refused; [err] is the error to report. */
        data class Refused(val err: BridgeOutcome.Err) : Outcome

        /** The capability was already granted; nothing else to do. */
        data object Satisfied : Outcome

        /** The sheet ran and the grant landed; the call that triggered this may proceed. */
        data object SheetRan : Outcome
    }

    /** Appended to refusals that the user can still turn around. */
    const val HINT = "Turn it on when asked, or from the dashboard"

    /** How long a sheet may stay open, in milliseconds. */
    const val SHEET_TIMEOUT_MS: Long = 120_000L

    /** Remembers recent refusals per app and capability ids. */
    private val cooldown = DenyCooldown()

    /** Clears an app's cooldowns. */
    fun forgetApp(webAppId: String) {
        // Clears every capability id recorded for this app.
        cooldown.clear(webAppId)
    }

    /**
     * If [capability] is satisfied for [webAppId], returns Satisfied. Otherwise, when the app is
     * on screen after a recent tap, opens a sheet and checks the state again afterwards.
     *
     * Background calls, undeclared capabilities, ones denied by the user or held by another app
     * are refused right away with [code] and [message]; other refusals carry the hint as well.
     *
     * [needSystem] is passed on to [SpecialState.satisfied] and to the sheet.
     */
    suspend fun ensure(
        context: Context,
        repository: AppRepository,
        webAppId: String,
        capability: Capability,
        background: Boolean,
        needSystem: Boolean,
        code: String,
        message: String,
    ): Outcome = ensureWith(
        env = SpecialAndroidEnv(context, repository, HostSurfaces.dialogSlot),
        cooldown = cooldown,
        webAppId = webAppId,
        capability = capability,
        background = background,
        needSystem = needSystem,
        code = code,
        message = message,
    )

    /**
     * Asks for all ungranted [capabilities] in one consent sheet. Background calls and
     * capabilities that are special, undeclared, denied by the user or held by another app are
     * refused without a sheet.
     */
    suspend fun ensureConsent(
        context: Context,
        repository: AppRepository,
        webAppId: String,
        capabilities: List<Capability>,
        background: Boolean,
        code: String,
        message: String,
    ): Outcome = ensureConsentWith(
        env = SpecialAndroidEnv(context, repository, HostSurfaces.dialogSlot),
        cooldown = cooldown,
        webAppId = webAppId,
        capabilities = capabilities,
        background = background,
        code = code,
        message = message,
    )

    internal suspend fun ensureConsentWith(
        env: SpecialEnv,
        cooldown: DenyCooldown,
        webAppId: String,
        capabilities: List<Capability>,
        background: Boolean,
        code: String,
        message: String,
    ): Outcome {
        // The state is read once per capability, and both the pending list and the checks below
        // use that snapshot.
        val status = capabilities.associateWith { env.state(webAppId, it) }
        val pending = capabilities.filter { !status.getValue(it).granted }
        // An empty capabilities list also lands here and counts as Satisfied.
        if (pending.isEmpty()) {
            env.log("consent app=$webAppId capabilities=${capabilities.joinToString { it.id }} reason=satisfied")
            return Outcome.Satisfied
        }
        // The first matching reason is the one logged; every reason gives the same plain error
        // without the hint.
        val blocked = when {
            background -> "background"
            // Special capabilities cannot go through the consent sheet; they are refused here even
            // when the rest could be asked for.
            pending.any { it.risk == Risk.SPECIAL } -> "special"
            pending.any { !status.getValue(it).declared } -> "undeclared"
            pending.any { status.getValue(it).deniedByUser } -> "denied by user"
            pending.any { status.getValue(it).heldByOther } -> "held by other app"
            else -> null
        }
        if (blocked != null) {
            env.log("consent app=$webAppId capabilities=${capabilities.joinToString { it.id }} reason=$blocked")
            return Outcome.Refused(plain(code, message))
        }
        // The sheet opens only for an app on screen right after a user tap.
        val retry = hinted(code, message)
        if (!env.onScreen(webAppId)) {
            env.log("consent app=$webAppId capabilities=${capabilities.joinToString { it.id }} reason=not on screen")
            return Outcome.Refused(retry)
        }
        if (!env.tapRecent(webAppId)) {
            env.log("consent app=$webAppId capabilities=${capabilities.joinToString { it.id }} reason=no tap")
            return Outcome.Refused(retry)
        }
        val pendingIds = pending.map { it.id }
        // The cooldown is checked before the tap is spent, so a refusal from cooldown leaves the
        // tap for a later ask.
        if (cooldown.lastRefusal(webAppId, pendingIds, env.nowMs()) != null) {
            env.log("consent app=$webAppId capabilities=${capabilities.joinToString { it.id }} reason=cooldown")
            return Outcome.Refused(retry)
        }
        // Each tap pays for one sheet at most.
        if (!env.spendTapForAsk(webAppId, UserGesture.AskKind.CONSENT)) {
            env.log("consent app=$webAppId capabilities=${capabilities.joinToString { it.id }} reason=tap spent")
            return Outcome.Refused(retry)
        }
        if (!env.openConsentSheet(webAppId, pending)) {
            env.log("consent app=$webAppId capabilities=${capabilities.joinToString { it.id }} reason=sheet not started")
            return Outcome.Refused(retry)
        }
        // Success needs every requested capability granted, not only the pending ones, so a grant
        // revoked while the sheet was open still ends in a refusal.
        if (capabilities.all { env.state(webAppId, it).granted }) {
            env.refreshGesture(webAppId)
            env.log("consent app=$webAppId capabilities=${capabilities.joinToString { it.id }} reason=sheet ran")
            return Outcome.SheetRan
        }
        // Only the pending ids go into the cooldown; capabilities that were already granted before
        // the sheet are not marked as refused.
        cooldown.record(webAppId, pendingIds, RuntimePermissions.Answer.DENIED, env.nowMs())
        env.log("consent app=$webAppId capabilities=${capabilities.joinToString { it.id }} reason=denied by user")
        return Outcome.Refused(retry)
    }

    internal suspend fun ensureWith(
        env: SpecialEnv,
        cooldown: DenyCooldown,
        webAppId: String,
        capability: Capability,
        background: Boolean,
        needSystem: Boolean,
        code: String,
        message: String,
    ): Outcome {
        // The kind name only labels the log lines; askKind below is what the tap is spent on.
        val kindName = if (capability.risk == Risk.SPECIAL) "special" else "consent"
        val askKind = if (capability.risk == Risk.SPECIAL) {
            UserGesture.AskKind.SPECIAL
        } else {
            UserGesture.AskKind.CONSENT
        }
        val state = env.state(webAppId, capability)
        // Unlike the consent path, this checks satisfied(needSystem) rather than granted, so the
        // same state can pass or fail depending on needSystem.
        if (state.satisfied(needSystem)) {
            env.log("$kindName app=$webAppId capability=${capability.id} reason=satisfied")
            return Outcome.Satisfied
        }
        // Background calls and capabilities that are undeclared, denied by the user or held by
        // another app are refused without a sheet and without the hint.
        if (background || !state.declared || state.deniedByUser || state.heldByOther) {
            // The branches follow the order of the condition above, so else is reached only when
            // heldByOther is set.
            val reason = when {
                background -> "background"
                !state.declared -> "undeclared"
                state.deniedByUser -> "denied by user"
                else -> "held by other app"
            }
            env.log("$kindName app=$webAppId capability=${capability.id} reason=$reason")
            return Outcome.Refused(plain(code, message))
        }
        // The sheet opens only for an app on screen right after a user tap.
        val retry = hinted(code, message)
        if (!env.onScreen(webAppId)) {
            env.log("$kindName app=$webAppId capability=${capability.id} reason=not on screen")
            return Outcome.Refused(retry)
        }
        if (!env.tapRecent(webAppId)) {
            env.log("$kindName app=$webAppId capability=${capability.id} reason=no tap")
            return Outcome.Refused(retry)
        }
        // Skip the sheet if the same question was refused recently.
        if (cooldown.lastRefusal(webAppId, listOf(capability.id), env.nowMs()) != null) {
            env.log("$kindName app=$webAppId capability=${capability.id} reason=cooldown")
            return Outcome.Refused(retry)
        }
        // Each tap pays for one sheet at most.
        if (!env.spendTapForAsk(webAppId, askKind)) {
            env.log("$kindName app=$webAppId capability=${capability.id} reason=tap spent")
            return Outcome.Refused(retry)
        }
        if (!env.openSheet(webAppId, capability, needSystem)) {
            env.log("$kindName app=$webAppId capability=${capability.id} reason=sheet not started")
            return Outcome.Refused(retry)
        }
        // The state is read again because the sheet may have changed it; the earlier value is
        // stale.
        if (env.state(webAppId, capability).satisfied(needSystem)) {
            // The gesture is refreshed only after a sheet that ended in a grant.
            env.refreshGesture(webAppId)
            env.log("$kindName app=$webAppId capability=${capability.id} reason=sheet ran")
            return Outcome.SheetRan
        }
        // Only a sheet that ran without a grant counts toward the cooldown.
        cooldown.record(webAppId, listOf(capability.id), RuntimePermissions.Answer.DENIED, env.nowMs())
        env.log("$kindName app=$webAppId capability=${capability.id} reason=denied by user")
        return Outcome.Refused(retry)
    }

    /**
     * No hint here, because these refusals cannot be turned around by the user at this point.
     */
    private fun plain(code: String, message: String) = BridgeOutcome.Err(code, message)

    /**
     * For example, the message "Camera blocked" becomes "Camera blocked. Turn it on when asked, or
     * from the dashboard."
     */
    private fun hinted(code: String, message: String) =
        BridgeOutcome.Err(code, "$message. $HINT.")
}
