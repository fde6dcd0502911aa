package app.deft.agent

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Appends a "tool" line for each non-blank tool-call hint.
 */
internal suspend fun collectTool(
    tab: Ref.ObjectRef<AgentSession.TabRuntime>,
    hint: String,
) {
    if (hint.isBlank()) return
    // The line list is changed on the main thread here, as in the other collectors.
    withContext(Dispatchers.Main.immediate) {
        AgentSession.append(tab.element.id, AgentLine(AgentSession.newId(), "tool", hint))
    }
}
