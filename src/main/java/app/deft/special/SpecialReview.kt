package app.deft.special

import app.deft.catalog.Capability
import app.deft.catalog.GrantLevel
import app.deft.catalog.Risk

/**
 * When to bring a special grant back to the user, and when to revoke it.
 *
 * Pure: the decision turns on a handful of timestamps.
 */
object SpecialReview {

    const val DAY_MS = 24L * 60 * 60 * 1000
    const val REMIND_AFTER_MS: Long = 30 * DAY_MS
    const val REVOKE_AFTER_MS: Long = 90 * DAY_MS

    enum class Action { NONE, REMIND, REVOKE }

    /**
     * @param grantedAt when the user granted it
     * @param lastUsedAt when it last did something, or null if never
     * @param remindedAt when we last surfaced it, or null if never
     */
    fun decide(grantedAt: Long, lastUsedAt: Long?, remindedAt: Long?, now: Long): Action {
        // A null lastUsedAt counts as 0, so the grant time alone marks the last sign of life.
        val lastSignOfLife = maxOf(grantedAt, lastUsedAt ?: 0L)
        val unused = now - lastSignOfLife

        // Revoke is checked first, so 90 idle days revoke even after a recent reminder. Granted
        // day 0 and never used: day 29 gives NONE, day 30 REMIND, day 90 REVOKE.
        if (unused >= REVOKE_AFTER_MS) return Action.REVOKE
        if (unused < REMIND_AFTER_MS) return Action.NONE

        // Remind, then repeat every REMIND_AFTER_MS; only a reminder sent since
        // the last use holds the next one back.
        val remindedSinceLastUse = remindedAt != null && remindedAt in lastSignOfLife..now
        if (remindedSinceLastUse && now - remindedAt!! < REMIND_AFTER_MS) return Action.NONE

        return Action.REMIND
    }

    /**
     * The audit label for a special grant set to denied, or null otherwise.
     */
    fun dashboardAudit(cap: Capability, level: GrantLevel): String? {
        val audits = cap.risk == Risk.SPECIAL &&
            level == GrantLevel.DENIED
        return if (audits) "revoked" else null
    }
}
