package app.deft.agent

/** A snapshot of one agent chat tab. */
data class AgentTabView(
    val id: String,
    val workspaceId: String?,
    val title: String,
    val empty: Boolean,
    val busy: Boolean,
    val pending: Boolean,
    val hasProposal: Boolean,
    val proposal: String?,
    val snippet: String?,
    val state: String,
    val lines: List<AgentLine>,
    val error: AgentError?,
    val pendingTools: List<PendingTool>,
)
