package app.deft.agent

import app.deft.DeftApp

/**
 * Deliver a prompt to a specific tab's agent chat: show the tab,
 * sync the preview to it, and send.
 */
fun handoff(id: String, text: String) {
	AgentSession.showTab(id)
	// Runs after showTab, so the preview follows the tab just shown.
	AgentSession.syncPreviewSlug()
	AgentSession.send(DeftApp.instance, text, id)
}
