package app.deft.agent

import kotlin.jvm.internal.Ref

/** Record the turn's error on the tab. */
internal suspend fun failStream(tab: Ref.ObjectRef<AgentSession.TabRuntime>, err: AgentError) {
	// Only the error is recorded; lines and pending writes stay unchanged.
	AgentSession.setError(tab.element.id, err)
}
