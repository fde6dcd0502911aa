/*
 * Wraps seventeen captured values in a two-argument function object, so that a caller supplying
 * only a composer and a change value can run agentPanelLambda18 with every captured value.
 */
package app.deft.ui.agent

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Holds the captured arguments and passes them, with the composer and change flags, to agentPanelLambda18.
class AgentPanelLambda18(
    val flag0: Boolean,
    val flag1: Boolean,
    val flag2: Boolean,
    val action3: () -> Any?,
    val action4: () -> Any?,
    val callback5: (Any?) -> Any?,
    val callback6: (Any?) -> Any?,
    val size7: Float,
    val size8: Float,
    val action9: () -> Any?,
    val callback10: (Any?) -> Any?,
    val callback11: (Any?) -> Any?,
    val callback12: (Any?) -> Any?,
    val modifier13: Modifier,
    val value14: Int,
    val value15: Int,
    val value16: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * Both parameters are typed Any? to fit Function2<Any?, Any?, Any?>, so passing anything other
     * than a Composer and an Int makes the casts below fail at runtime.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // The captured values go in field order, with the composer and change value last, and the
        // result is returned unchanged.
        return agentPanelLambda18(
            flag0,
            flag1,
            flag2,
            action3,
            action4,
            callback5,
            callback6,
            size7,
            size8,
            action9,
            callback10,
            callback11,
            callback12,
            modifier13,
            value14,
            value15,
            value16,
            composer as Composer,
            changed as Int,
        )
    }
}
