package app.deft.agent

import android.content.Context

import app.deft.DeftApp
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AgentHarness(
    private val context: Context,
    private val log: AgentLog,
    private val tools: AgentTools,
    private val history: MutableList<ChatMessage>,
) {
    /** Prompt token count reported by the last model reply. */
    private var lastPromptTokens: Int? = null

    // ── Main loop ──

    /**
     * Run the tool loop until the model replies without tool calls, a call needs approval or
     * asks a question, work is handed off or gets stuck, or an unrecoverable error occurs.
     *
     * [onText] streams assistant tokens; [onTool] gets one label per announced tool call;
     * [onReasoning] gets light status ticks.
     */
    private suspend fun loop(
        onText: suspend (String) -> Unit,
        onTool: suspend (String) -> Unit,
        onReasoning: suspend (String) -> Unit,
        proactiveCompact: Boolean,
        startToolsOk: Boolean,
        startWroteOk: Boolean,
        startTerminalOk: Boolean,
    ): TurnResult {
        // The config is read once per turn, so changes made during the loop apply only to the next
        // turn.
        val cfg = DeftApp.instance.configStore.config.value.agent
        val key = AgentKeyStore.get(context)
        // Without a key, no request is attempted.
        if (key == null) {
            val err = AgentError("NO_KEY", "No OpenRouter API key")
            log.error(err)
            return TurnResult(error = err)
        }

        var rounds = 0
        var overflowRetried = false
        var emptyContinues = 0
        var silentEmptyRetry = false
        /** One nudge after write tools if the model then returns an empty reply. */
        var afterWriteNudge = false
        /** One nudge when the model only ran tools and then returned an empty reply. */
        var keepWorkingNudge = false
        var toolsOk = startToolsOk
        var wroteOk = startWroteOk
        var terminalOk = startTerminalOk
        /** Watches for a tool returning the same result again and again. */
        val guard = RepeatGuard()
        while (true) {
            // Every request counts toward this cap, nudged ones included. Only the overflow retry
            // and the silent empty retry undo their increment.
            if (rounds >= 80) {
                val err = AgentError("MAX_ROUNDS", "Stopped after 80 tool rounds")
                log.error(err)
                return TurnResult(error = err)
            }
            rounds++

            withContext(Dispatchers.IO) { pruneHistory() }
            AgentContext.pruneToolBodies(history)

            // Proactive compaction only runs in the first round. Later overflows are handled in
            // the catch below.
            if (proactiveCompact && rounds == 1) {
                maybeCompact(cfg, key)
            }

            // This snapshot is what gets sent and measured. Tool results and nudges added to
            // history later in the round only affect the next request.
            val projected = history.toList()
            val bytes = contextBytes(projected)
            // One reasoning tick per round — a waiting indicator, not content
            onReasoning("Thinking…")

            val reply = try {
                withContext(Dispatchers.IO) {
                    requestReply(cfg, key, projected, onText, onReasoning)
                }
            } catch (e: CancellationException) {
                log.error(AgentError("CANCELLED", "stopped"))
                // Cancellation is rethrown so it still reaches the caller. Without this, the
                // Throwable branch below would swallow it and turn it into an error.
                throw e
            } catch (e: Throwable) {
                // Context overflow: compact once and retry the same round
                if (e.isContextOverflow() && !overflowRetried) {
                    overflowRetried = true
                    log.event(
                        "overflow",
                        buildJsonObject {
                            put("contextBytes", bytes)
                            put("estimatedTokens", AgentContext.estimateRequest(projected, toolDefs))
                        },
                    )
                    // If compaction fails, the turn ends, because retrying would send the same
                    // oversized context again.
                    if (!compact(cfg, key)) {
                        val err = AgentError(
                            "COMPACT_FAILED",
                            "could not compact after context overflow",
                            contextBytes = bytes,
                        )
                        log.error(err)
                        return TurnResult(error = err)
                    }
                    // Undoing the increment keeps an overflow retry from counting toward the
                    // 80-round cap. overflowRetried allows it once per turn, so a second overflow
                    // falls through to the error at the end of the catch.
                    rounds-- // retrying the same round
                    continue
                }
                // The model returned no text and no tool calls: retry or nudge it a bounded
                // number of times, or end the turn quietly when the work is already done.
                val empty = emptyTurn(e)
                if (empty != null) {
                    val finish = empty.finishReason
                    // Silent retry once per turn for a bare "tool_calls" finish
                    if (finish == "tool_calls" && !silentEmptyRetry) {
                        silentEmptyRetry = true
                        log.event(
                            "empty_retry",
                            buildJsonObject {
                                put("finishReason", finish)
                                put("contextBytes", bytes)
                            },
                        )
                        onReasoning("Empty tool_calls reply, retrying…")
                        // This retry also does not count as a round. Together with the overflow
                        // retry, a turn can send at most 82 model requests, not counting
                        // compaction.
                        rounds--
                        continue
                    }
                    // Tools ran but nothing was written yet: ask once to keep working
                    if (finish != "length" &&
                        toolsOk &&
                        !wroteOk &&
                        !terminalOk &&
                        !keepWorkingNudge
                    ) {
                        keepWorkingNudge = true
                        history.add(
                            ChatMessage(
                                role = "user",
                                content = "You only read or listed files and then returned empty. The user's request is not done. Call tools now and make the changes. Do not stop after listing files. Do not return empty.",
                            ),
                        )
                        log.event(
                            "empty_continue",
                            buildJsonObject {
                                put("finishReason", finish ?: "")
                                put("nudge", 1)
                                put("keepWorking", true)
                                put("contextBytes", bytes)
                            },
                        )
                        onReasoning("Empty reply, continuing…")
                        // Unlike the silent retry, this nudge counts as a round and leaves its
                        // prompt in history.
                        continue
                    }
                    // After writes: nudge once, then end the turn with an empty reply
                    if (wroteOk && finish != "length") {
                        if (!afterWriteNudge) {
                            afterWriteNudge = true
                            history.add(
                                ChatMessage(
                                    role = "user",
                                    content = "You returned no text after writes. If the user's request is not finished, call the next tools now. If it is finished, write one or two short sentences (minimum one). Do not return empty.",
                                ),
                            )
                            log.event(
                                "empty_continue",
                                buildJsonObject {
                                    put("finishReason", finish ?: "")
                                    put("nudge", 1)
                                    put("afterTools", true)
                                    put("contextBytes", bytes)
                                },
                            )
                            onReasoning("Empty reply, continuing…")
                            continue
                        }
                        log.event(
                            "empty_done",
                            buildJsonObject {
                                put("finishReason", finish ?: "")
                                put("contextBytes", bytes)
                            },
                        )
                        return TurnResult(text = "")
                    }
                    // After a terminal write, an empty reply ends the turn quietly with no nudge.
                    if (terminalOk && finish != "length") {
                        log.event(
                            "empty_done",
                            buildJsonObject {
                                put("finishReason", finish ?: "")
                                put("terminal", true)
                                put("contextBytes", bytes)
                            },
                        )
                        return TurnResult(text = "")
                    }
                    // There are at most two generic nudges per turn. After that, the empty reply
                    // falls through and is reported as an error.
                    if (emptyContinues < 2) {
                        emptyContinues++
                        history.add(ChatMessage(role = "user", content = emptyContinuePrompt(finish)))
                        log.event(
                            "empty_continue",
                            buildJsonObject {
                                put("finishReason", finish ?: "")
                                put("nudge", emptyContinues)
                                put("contextBytes", bytes)
                            },
                        )
                        onReasoning("Empty reply, continuing…")
                        continue
                    }
                }
                // Any failure that is not an empty reply, and any empty reply that has run out of
                // retries and nudges, ends the turn here.
                val err = AgentError.from(e, contextBytes = bytes)
                log.error(err)
                return TurnResult(error = err)
            }

            // Stored exactly as returned
            history.add(reply.message)
            // If the reply has no usage, the previous count is kept.
            reply.usage?.let { lastPromptTokens = it.promptTokens }
            log.event(
                "assistant",
                buildJsonObject {
                    // This is the length of the String in UTF-16 chars, and it is 0 when there is
                    // no content.
                    put("textBytes", reply.message.content?.length ?: 0)
                    put("finishReason", reply.finishReason ?: "")
                    put("contextBytes", bytes)
                    put("estimatedTokens", AgentContext.estimateRequest(projected, toolDefs))
                    put("maxTokens", cfg.maxTokens)
                    reply.usage?.let { u ->
                        put("promptTokens", u.promptTokens)
                        put("completionTokens", u.completionTokens)
                        put("cachedTokens", u.cachedTokens)
                        put("cacheWriteTokens", u.cacheWriteTokens)
                    }
                    put(
                        "toolCalls",
                        buildJsonArray {
                            for (call in reply.message.tool_calls ?: emptyList()) {
                                add(
                                    buildJsonObject {
                                        put("name", call.function.name)
                                        put("argBytes", call.function.arguments.length)
                                    },
                                )
                            }
                        },
                    )
                },
            )

            val calls = reply.message.tool_calls ?: emptyList()
            // A reply without tool calls ends the turn. Null content becomes an empty string.
            if (calls.isEmpty()) {
                // No tool calls: the turn ends with the reply text
                return TurnResult(text = reply.message.content ?: "")
            }

            val questions = calls.filter { tools.kindOf(it.function.name) == ToolKind.QUESTION }
            // Calls that run right away without approval
            val auto = calls.filter {
                tools.kindOf(it.function.name) != ToolKind.QUESTION &&
                    !tools.needsApproval(it.function.name, it.function.arguments)
            }
            val approvals = calls.filter { tools.needsApproval(it.function.name, it.function.arguments) }
            // Calls rejected by the create guard get an error result and are not offered for Apply
            val applyWrites = approvals.filter { call ->
                val blocked = tools.createGuard(call.function.name, call.function.arguments)
                if (blocked != null) {
                    // A blocked call gets its error result right away, so it sits in history ahead
                    // of the results of the auto calls.
                    appendToolResult(call, "error: $blocked")
                }
                blocked == null
            }

            var handoff: String? = null
            var stuck: String? = null
            for (call in auto) {
                // After a handoff or a stop, every remaining auto call still gets a "skipped"
                // result, so each call in the reply has a result entry.
                if (handoff != null || stuck != null) {
                    appendToolResult(
                        call,
                        if (handoff != null) {
                            "skipped: work was handed off to another tab"
                        } else {
                            "skipped: the turn was stopped because a tool kept returning the same result"
                        },
                    )
                    continue
                }
                onTool(toolHint(call))
                val outcome = runCatching {
                    withContext(Dispatchers.IO) {
                        tools.execute(call.function.name, call.function.arguments)
                    }
                }
                // A failing tool does not end the turn. Its message goes back to the model as an
                // "error:" result, and JSON-related argument errors are also logged.
                var result = outcome.getOrElse { err ->
                    if (err is IllegalArgumentException &&
                        err.message?.contains("json", ignoreCase = true) == true
                    ) {
                        log.error(AgentError("TOOL_ARGS", err.message ?: "bad tool args"))
                    }
                    "error: ${err.message}"
                }
                val name = call.function.name
                // The progress flags and the handoff are only set by calls that succeeded. Failed
                // results still go through the repeat guard below.
                if (outcome.isSuccess) {
                    toolsOk = true
                    if (tools.isWrapUpWrite(name)) wroteOk = true
                    if (tools.isTerminalWrite(name)) terminalOk = true
                    // The handoff text is the tool's own result.
                    if (tools.isHandoff(name, call.function.arguments)) handoff = result
                }

                // Repeat guard can add a note to the result or stop the turn
                when (val verdict = guard.check(name, call.function.arguments, result)) {
                    RepeatGuard.Verdict.Ok -> Unit

                    is RepeatGuard.Verdict.Note -> result = "$result\n\n${verdict.text}"

                    is RepeatGuard.Verdict.Stop -> {
                        stuck = verdict.text
                        result = "$result\n\nnote: the turn stopped here because " +
                            call.function.name + " kept returning this same result."
                    }
                }
                appendToolResult(call, result)
            }
            // This runs once, after all auto calls of the round have finished.
            noteSessions()

            // Handoff is checked before stuck. If one call set both, the turn is reported as
            // handed off.
            if (handoff != null) {
                for (call in applyWrites + questions) {
                    appendToolResult(call, "skipped: work was handed off to another tab")
                }
                return handedOff(handoff, reply.message.content)
            }

            if (stuck != null) {
                for (call in applyWrites + questions) {
                    appendToolResult(
                        call,
                        "skipped: the turn was stopped because a tool kept returning the same result",
                    )
                }
                log.event("stuck", buildJsonObject { put("rounds", rounds) })
                // The stop text is stored as an assistant message, so the history matches what the
                // user was shown.
                history.add(ChatMessage(role = "assistant", content = stuck))
                return TurnResult(
                    text = listOfNotNull(
                        reply.message.content?.takeIf { it.isNotBlank() },
                        stuck,
                    ).joinToString("\n\n"),
                )
            }

            // Writes that need approval go to the pending panel
            if (applyWrites.isNotEmpty()) {
                // Approval writes take precedence over questions in the same reply.
                for (call in applyWrites) {
                    onTool(toolHint(call, "needs Apply"))
                    log.event(
                        "pending_write",
                        buildJsonObject {
                            put("name", call.function.name)
                            put("argBytes", call.function.arguments.length)
                        },
                    )
                }
                return TurnResult(
                    text = reply.message.content,
                    pending = applyWrites.map { call ->
                        PendingTool(
                            call,
                            tools.kindOf(call.function.name) ?: ToolKind.WRITE,
                            tools.previewPending(call.function.name, call.function.arguments),
                        )
                    },
                )
            }

            // Questions go to the pending panel
            if (questions.isNotEmpty()) {
                for (call in questions) {
                    onTool(toolHint(call, "question"))
                }
                return TurnResult(
                    text = reply.message.content,
                    pending = questions.map { call ->
                        PendingTool(call, ToolKind.QUESTION, tools.preview(call.function.name, call.function.arguments))
                    },
                )
            }
        }
    }

    companion object {
        /** The first EMPTY_MODEL turn exception in the cause chain of [t], if any. */
        private fun emptyTurn(t: Throwable): AgentTurnException? {
            var cur: Throwable? = t
            while (cur != null) {
                // The whole cause chain is walked, so an empty-reply exception is still found when
                // it has been wrapped in another exception.
                if (cur is AgentTurnException && cur.code == "EMPTY_MODEL") {
                    return cur
                }
                cur = cur.cause
            }
            return null
        }

        /**
         * A "length" finish gets a prompt to continue the cut-off output. Any other finish, or
         * null, gets the generic prompt to do the work.
         */
        private fun emptyContinuePrompt(finishReason: String?): String =
            if (finishReason == "length") {
                "Your last reply was cut off (max tokens) with no text and no tool calls. Continue from where you left off: call a tool or write the next output."
            } else {
                "The user's request is not finished. Call tools now and do the work. If you are done, write one or two short sentences (minimum one). Do not return empty."
            }
    }
}
