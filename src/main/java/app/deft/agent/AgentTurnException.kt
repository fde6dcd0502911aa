package app.deft.agent

/** Terminal agent-loop failure with a [code] and an optional [finishReason]. */
class AgentTurnException(
    val code: String,
    override val message: String,
    val finishReason: String? = null,
) : RuntimeException(message)
