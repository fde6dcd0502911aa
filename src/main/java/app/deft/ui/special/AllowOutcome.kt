/*
 * Sealed set of outcomes for an allow step, so a `when` over them can be exhaustive without an
 * else branch.
 */
package app.deft.ui.special

import app.deft.special.SpecialAccessFlow
import app.deft.special.SystemAccess

sealed interface AllowOutcome {
    data class Message(val text: String) : AllowOutcome
    data object Done : AllowOutcome
    data class Held(val name: String) : AllowOutcome
    data class NeedsSystem(val access: SystemAccess, val stage: SpecialAccessFlow.Stage) : AllowOutcome
}
