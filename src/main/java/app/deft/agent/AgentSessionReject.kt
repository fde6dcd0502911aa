/*
 * Hands a tool batch to the harness's reject, returning the TurnResult it produces.
 */
package app.deft.agent

internal suspend fun rejectBatch(
	harness: AgentHarness,
	batch: List<PendingTool>,
	onText: suspend (String) -> Unit,
	onTool: suspend (String) -> Unit,
	onReasoning: suspend (String) -> Unit,
): TurnResult = harness.reject(batch, onText, onTool, onReasoning)
