/*
 * Hands a tool batch to the harness's apply, passing the three stream callbacks through.
 */
package app.deft.agent

internal suspend fun applyBatch(
	harness: AgentHarness,
	batch: List<PendingTool>,
	onText: suspend (String) -> Unit,
	onTool: suspend (String) -> Unit,
	onReasoning: suspend (String) -> Unit,
): TurnResult = harness.apply(batch, onText, onTool, onReasoning)
