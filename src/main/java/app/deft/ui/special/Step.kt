package app.deft.ui.special

import app.deft.catalog.Capability
import app.deft.data.InstalledWebApp
import app.deft.special.SpecialAccessFlow
import app.deft.special.SystemAccess

/** Which screen of the prompt to show. */
internal sealed interface Step {
    /** The app, once resolved; every step except [Loading] carries it. */
    val app: InstalledWebApp?

    data object Loading : Step {
        // System and Ask override app with a non-null type, so code holding one of them gets the
        // app without a null check. Only Loading returns null here.
        override val app: InstalledWebApp? = null
    }

    /** A system capability, with its access state and flow stage. */
    data class System(
        override val app: InstalledWebApp,
        val cap: Capability,
        val access: SystemAccess,
        val stage: SpecialAccessFlow.Stage,
    ) : Step

    /** A capability to ask for, with a reason and an optional holder. */
    data class Ask(
        override val app: InstalledWebApp,
        val cap: Capability,
        val reason: String,
        val heldBy: String?,
    ) : Step
}
