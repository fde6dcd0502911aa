/*
 * Passes a tool batch and its answers to the harness's answer, returning its TurnResult.
 */
package app.deft.agent

internal suspend fun answerBatch(
	harness: AgentHarness,
	batch: List<PendingTool>,
	answers: List<String>,
	onText: suspend (String) -> Unit,
	onTool: suspend (String) -> Unit,
	onReasoning: suspend (String) -> Unit,
): TurnResult = harness.answer(batch, answers, onText, onTool, onReasoning)
