package app.deft.agent

/** A parsed tool call awaiting the user's confirm/cancel. */
data class PendingTool(val call: ToolCall, val kind: ToolKind, val preview: String)
