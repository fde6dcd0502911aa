/*
 * Finds the ref's stream id among the tab's lines and writes back the list without it.
 */
package app.deft.agent

import kotlin.jvm.internal.Ref

/** Drop the streamed line if it is still empty. */
internal suspend fun dropEmptyStream(streamId: Ref.ObjectRef<String?>, tab: Ref.ObjectRef<AgentSession.TabRuntime>) {
	val streamed = streamId.element
	val current = AgentSession.linesOf(tab.element.id)
	val idx = if (streamed != null) {
		current.indexOfFirst { it.id == streamed }
	} else {
		-1
	}
	// Whitespace counts as blank; a null id or no match gives -1 and leaves lines unchanged.
	if (idx >= 0 && current[idx].text.isBlank()) {
		AgentSession.setLines(tab.element.id, current.filterIndexed { i, _ -> i != idx })
	}
}
