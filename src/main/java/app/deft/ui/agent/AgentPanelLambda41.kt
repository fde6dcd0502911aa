package app.deft.ui.agent

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Holds the captured arguments and passes them, with the composer and change flags, to agentPanelLambda41.
class AgentPanelLambda41(
    val list0: List<*>,
    val flag1: Boolean,
    val callback2: (Any?) -> Any?,
    val action3: () -> Any?,
    val modifier4: Modifier,
    val value5: Int,
    val value6: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * Throws ClassCastException unless composer is a Composer and changed an Int.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Order must match agentPanelLambda41; swapping value5 and value6 would still compile.
        return agentPanelLambda41(
            list0,
            flag1,
            callback2,
            action3,
            modifier4,
            value5,
            value6,
            composer as Composer,
            changed as Int,
        )
    }
}
