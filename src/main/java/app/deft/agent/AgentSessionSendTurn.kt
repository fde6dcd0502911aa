/*
 * Passes a user turn straight to the harness's sendUser with its arguments in the same order, and
 * returns its TurnResult with nothing added.
 */
package app.deft.agent

internal suspend fun AgentSession.sendTurn(
    modelText: String,
    text: String,
    images: List<String>,
    files: List<FilePart>,
    textFiles: Int,
    harness: AgentHarness,
    onText: suspend (String) -> Unit,
    onTool: suspend (String) -> Unit,
    onReasoning: suspend (String) -> Unit
): TurnResult {
    return harness.sendUser(
        modelText,
        text,
        images,
        files,
        textFiles,
        onText,
        onTool,
        onReasoning
    )
}
