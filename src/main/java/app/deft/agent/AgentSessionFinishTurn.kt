package app.deft.agent

import kotlin.jvm.internal.Ref

/**
 * Finish the turn: surface any error, settle the streamed line (or append a
 * non-streamed final message), and record any pending writes.
 */
internal suspend fun finishTurn(tab: Ref.ObjectRef<AgentSession.TabRuntime>, result: TurnResult, streamId: Ref.ObjectRef<String?>) {
	AgentSession.setError(tab.element.id, result.error)
	val streamed = streamId.element
	var lines = AgentSession.linesOf(tab.element.id)
	val idx = if (streamed != null) {
		lines.indexOfFirst { it.id == streamed }
	} else {
		-1
	}
	if (idx >= 0) {
		val line = lines[idx]
		// A line that already holds streamed text is kept as it is. Only a blank one is filled
		// from result.text or removed.
		lines = if (line.text.isBlank()) {
			if (result.text.isNullOrBlank()) {
				lines.filterIndexed { i, _ -> i != idx }
			} else {
				val copy = lines.toMutableList()
				copy[idx] = line.copy(text = result.text!!)
				AgentSession.cap(copy)
			}
		} else {
			lines
		}
		AgentSession.setLines(tab.element.id, lines)
	} else if (!result.text.isNullOrBlank()) {
		AgentSession.append(
			tab.element.id,
			AgentLine(AgentSession.newId(), "assistant", result.text),
		)
	}
	AgentSession.setPending(tab.element.id, result.pending)
}
