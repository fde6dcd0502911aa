/*
 * Mutable buffers for streamed text, reasoning, tool-call accumulators in ascending index order, a
 * finish string and token usage.
 */
package app.deft.agent

internal class SseAcc {
    val content = StringBuilder()
    val reasoning = StringBuilder()
    val tools = sortedMapOf<Int, ToolCallAcc>()
    var finish: String? = null
    var usage: TokenUsage? = null
}
