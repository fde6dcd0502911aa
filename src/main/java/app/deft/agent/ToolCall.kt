package app.deft.agent

import kotlinx.serialization.Serializable

/** A tool call from the model: its [id] and the [function] it names with its JSON arguments. */
@Serializable
data class ToolCall(val id: String, val function: Function, val type: String = "function") {
    @Serializable
    data class Function(val name: String, val arguments: String)
}
