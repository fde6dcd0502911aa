package app.deft.agent

/** A tool result as sent to the model: the shown [text], and what the full output measured. */
data class TruncatedTool(
    val text: String,
    val truncated: Boolean,
    val originalBytes: Int,
    val originalLines: Int,
    val shownLines: Int = originalLines,
)
