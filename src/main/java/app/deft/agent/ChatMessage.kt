package app.deft.agent

/**
 * One message of the agent's history. [images] are `data:` URLs and [files] PDF parts, sent with a
 * user message; [tool_calls] belong to an assistant message, [tool_call_id]/[name] to a tool result.
 */
data class ChatMessage(
    val role: String,
    val content: String? = null,
    val tool_call_id: String? = null,
    val name: String? = null,
    val tool_calls: List<ToolCall>? = null,
    val images: List<String>? = null,
    val files: List<FilePart>? = null,
)
