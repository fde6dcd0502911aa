package app.deft.agent

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coalesces streamed reasoning updates: while the current "reasoning" line is
 * live, its text is replaced in place; a new line starts when there is none yet
 * or the last line is a tool or assistant line.
 */
internal suspend fun collectReasoning(
    tab: Ref.ObjectRef<AgentSession.TabRuntime>,
    reasoningId: Ref.ObjectRef<String?>,
    text: String,
) {
    // Blank updates never create or overwrite a line.
    if (text.isBlank()) return
    withContext(Dispatchers.Main.immediate) {
        val lines = AgentSession.linesOf(tab.element.id)
        val live = lines.lastOrNull()
        val curId = reasoningId.element
        // A tool or assistant line after it ends the reasoning segment, so later reasoning starts
        // a new line rather than rewriting the old one.
        if (curId == null || live?.role == "tool" || live?.role == "assistant") {
            val id = AgentSession.newId()
            reasoningId.element = id
            AgentSession.append(tab.element.id, AgentLine(id, "reasoning", text))
        } else {
            AgentSession.replaceLine(tab.element.id, curId, text)
        }
    }
}
