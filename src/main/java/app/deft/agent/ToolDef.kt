package app.deft.agent

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A tool definition as the chat/completions request carries it. */
@Serializable
data class ToolDef(val type: String = "function", val function: ToolFn)

/** The function part of a [ToolDef]. */
@Serializable
data class ToolFn(val name: String, val description: String, val parameters: JsonObject)
