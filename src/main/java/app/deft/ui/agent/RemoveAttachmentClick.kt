package app.deft.ui.agent

import app.deft.agent.AgentAttachment

/** Removes the given attachment by its id. */
internal class RemoveAttachmentClick(private val onRemoveAttachment: (Long) -> Unit, private val attachment: AgentAttachment) :
    () -> Unit {
    /**
     * Each instance holds its own attachment, so a click removes only that attachment's id.
     */
    override operator fun invoke() = onRemoveAttachment(attachment.id)
}
