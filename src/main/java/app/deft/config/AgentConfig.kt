package app.deft.config

/**
 * Only webRead has a default. The other four must be given.
 */
data class AgentConfig(
    val apiBase: String,
    val model: String,
    val maxTokens: Int,
    val contextWindow: Int,
    /** Web reading for the agent. Off by default. */
    val webRead: Boolean = false,
)
