package app.deft.agent

import kotlin.jvm.internal.Ref

/**
 * Open a "Thinking…" reasoning line on the tab and remember its id.
 */
internal suspend fun startReasoning(reasoningId: Ref.ObjectRef<String?>, tab: Ref.ObjectRef<AgentSession.TabRuntime>) {
	val n = AgentSession.newId()
	// The id is stored before appending, so the caller can find this line later.
	reasoningId.element = n
	AgentSession.append(tab.element.id, AgentLine(n, "reasoning", "Thinking…"))
}
