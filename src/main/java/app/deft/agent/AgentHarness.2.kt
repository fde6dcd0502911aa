package app.deft.agent

class AgentHarness(
    private val log: AgentLog,
    internal val tools: AgentTools,
) {

    /** Rejects pending calls by appending "rejected by user" tool results,
     *  then continues the conversation. */
    suspend fun reject(
        pending: List<PendingTool>,
        onText: suspend (String) -> Unit,
        onTool: suspend (String) -> Unit,
        onReasoning: suspend (String) -> Unit = {},
    ): TurnResult {
        // Each pending call gets exactly one result, in list order, before the loop resumes.
        for (p in pending) {
            onTool(toolHint(p.call, "rejected"))
            appendToolResult(p.call, "rejected by user")
        }
        return loop(
            onText,
            onTool,
            onReasoning,
            false,
        )
    }

    /**
     * Answers pending calls by appending the user's reply as each tool's
     * result (or "skipped" when the reply is missing or blank) and continuing.
     */
    suspend fun answer(
        pending: List<PendingTool>,
        answers: List<String>,
        onText: suspend (String) -> Unit,
        onTool: suspend (String) -> Unit,
        onReasoning: suspend (String) -> Unit = {},
    ): TurnResult {
        for ((i, p) in pending.withIndex()) {
            onTool(toolHint(p.call, "answered"))
            // Replies pair with calls by position, so answers beyond the pending list are ignored
            // and a shorter list leaves the remaining calls as "skipped".
            val reply = answers.getOrNull(i)?.takeIf { it.isNotBlank() } ?: "skipped"
            appendToolResult(p.call, reply)
        }
        return loop(
            onText,
            onTool,
            onReasoning,
            false,
        )
    }

    fun close() {
        // If tools.close() throws, session_end is never logged.
        tools.close(); log.event("session_end")
    }
}
