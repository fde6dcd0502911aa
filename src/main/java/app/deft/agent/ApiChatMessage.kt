package app.deft.agent

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A message in the agent's own chat history. Besides [role] and [content] it carries the
 * optional fields a tool sequence needs: an assistant turn's [tool_calls], and a tool-result
 * turn's [tool_call_id]/[name]. Null optional fields are left out when defaults are not encoded.
 *
 * [content] is a [JsonElement] so a tool-result turn can send structured output as well as a
 * plain string.
 */
@Serializable
data class ApiChatMessage(
    val role: String,
    val content: JsonElement? = null,
    val tool_call_id: String? = null,
    val name: String? = null,
    val tool_calls: List<ToolCall>? = null,
)
