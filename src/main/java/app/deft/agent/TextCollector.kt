package app.deft.agent

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coalesces streamed assistant-text updates: while the current "assistant" line
 * is live, its text is replaced in place; a new line starts when there is none
 * yet or the last line is a tool or reasoning line.
 */
internal suspend fun collectText(
    tab: Ref.ObjectRef<AgentSession.TabRuntime>,
    textLineId: Ref.ObjectRef<String?>,
    text: String,
) {
    // Blank updates never create or overwrite a line.
    if (text.isBlank()) return
    withContext(Dispatchers.Main.immediate) {
        val lines = AgentSession.linesOf(tab.element.id)
        val live = lines.lastOrNull()
        val curId = textLineId.element
        // A tool or reasoning line after it ends the assistant segment, so later text starts a new
        // line rather than rewriting the old one.
        if (curId == null || live?.role == "tool" || live?.role == "reasoning") {
            val id = AgentSession.newId()
            textLineId.element = id
            AgentSession.append(tab.element.id, AgentLine(id, "assistant", text))
        } else {
            AgentSession.replaceLine(tab.element.id, curId, text)
        }
    }
}
