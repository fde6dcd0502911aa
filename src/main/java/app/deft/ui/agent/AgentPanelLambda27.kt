package app.deft.ui.agent

import androidx.compose.runtime.Composer

// Holds the captured arguments and passes them, with the composer and change flags, to agentPanelLambda27.
class AgentPanelLambda27(
    val flag0: Boolean,
    val flag1: Boolean,
    val flag2: Boolean,
    val action3: () -> Any?,
    val action4: () -> Any?,
    val action5: () -> Any?,
    val value6: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * Casts throw if composer is not a Composer or changed not an Int.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Keep this order; swapped Booleans or actions still compile.
        return agentPanelLambda27(
            flag0,
            flag1,
            flag2,
            action3,
            action4,
            action5,
            value6,
            composer as Composer,
            changed as Int,
        )
    }
}
