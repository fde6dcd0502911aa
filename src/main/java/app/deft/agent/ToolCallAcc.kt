package app.deft.agent

/** One streamed tool call, put together from its `delta.tool_calls` pieces. */
internal class ToolCallAcc {
    var id: String? = null
    val name = StringBuilder()
    val arguments = StringBuilder()

    fun toCall(index: Int): ToolCall =
        ToolCall(id ?: "call_$index", ToolCall.Function(name.toString(), arguments.toString().ifBlank { "{}" }))
}
