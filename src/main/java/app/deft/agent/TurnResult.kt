package app.deft.agent

/** How a turn ended: the final [text], calls waiting for the user, or an [error]. */
data class TurnResult(
    val text: String? = null,
    val pending: List<PendingTool> = emptyList(),
    val error: AgentError? = null,
)
