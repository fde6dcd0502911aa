/*
 * Runs one workspace's agent conversation. It keeps the message history, sends it to the model,
 * runs the tool calls the model returns, and stops when a call needs the user's approval or an
 * answer. sendUser starts a turn and inserts the system messages. apply, reject and answer resume
 * a turn from the pending calls a previous TurnResult returned. Each of these appends to the
 * shared history and then enters loop, which repeats request and tool execution until it can
 * return a TurnResult. Along the way it prunes old tool bodies, compacts long history into a
 * model-written checkpoint, and deletes old session folders on disk.
 */
package app.deft.agent

import android.content.Context
import app.deft.DeftApp
import app.deft.config.AgentConfig
import app.deft.workspace.AgentWorkspace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Holds per-conversation state: the history, the last prompt token count and the last status line.
 * Nothing here is synchronized, so calls on one instance are expected to run one after another.
 */
class AgentHarness(
    private val context: Context,
    val workspaceId: String,
    val log: AgentLog = AgentLog.create(context, workspaceId),
) {

    /** The tool schemas offered to the model (name, description, parameters), sorted by name. */
    val toolDefs: List<ToolDef> get() = tools.getSpecs().sortedBy { it.name }.map {
        // Rebuilt from tools on every read. Because it is a getter, it reads tools only when
        // accessed, after the constructor has set that property.
        ToolDef(function = ToolFn(it.name, it.description, it.parameters))
    }

    /**
     * Also the base of the session name used for compaction requests; the flattened variant adds
     * "-compact".
     */
    val sessionId: String get() = log.sessionId

    /**
     * Tools get the session's log folder, so tool output is stored beside this session's journal.
     */
    private val tools = AgentTools(context, log.dir, workspaceId, log)

    /** The conversation messages, oldest first. */
    private val history = mutableListOf<ChatMessage>()

    /**
     * Prompt token count from the latest reply that carried usage. overBudget receives it, and it
     * is cleared after compaction because it no longer describes the shortened history.
     */
    private var lastPromptTokens: Int? = null

    /**
     * Last status line added to history; noteSessions compares against it so an unchanged line is
     * not added twice. Only set in the home workspace.
     */
    private var lastStatusLine: String? = null

    /**
     * Non-null once the skill text has been loaded and the system messages inserted; ensureSystem
     * uses it to run only once.
     */
    private var system: String? = null

    private val isHome = AgentWorkspace.isHomeSlug(workspaceId)

    /** Logs and records a user message, then runs the model loop for the new turn. */
    suspend fun sendUser(
        text: String,
        typed: String,
        images: List<String>,
        files: List<FilePart>,
        textFiles: Int,
        onText: suspend (String) -> Unit,
        onTool: suspend (String) -> Unit,
        onReasoning: suspend (String) -> Unit = {},
    ): TurnResult {
        // Must run before the user message is added, because it inserts the system messages at
        // indices 0 to 2 ahead of everything else.
        ensureSystem()
        noteSessions()
        log.event("user", buildJsonObject {
            // The log keeps only the typed text, capped at 2000 characters, and counts of
            // attachments. History receives `text` and the attachments themselves.
            put("text", typed.take(2000))
            if (images.isNotEmpty()) put("images", images.size)
            if (files.isNotEmpty()) put("files", files.size)
            if (textFiles > 0) put("text_files", textFiles)
        })
        // Empty attachment lists become null, so the message carries no empty images or files
        // fields.
        history.add(
            ChatMessage(
                "user", text,
                images = images.takeIf { it.isNotEmpty() },
                files = files.takeIf { it.isNotEmpty() },
            )
        )
        // Tools see the user's typed text for this turn before any tool runs.
        tools.latestUserText = typed
        // Custom tools are refreshed only when a new user turn starts, not when a turn resumes
        // through apply, reject or answer.
        tools.refreshCustomTools()
        // True only here, so proactive compaction is tried at the start of a user turn and never
        // when resuming pending calls.
        return loop(onText, onTool, onReasoning, true)
    }

    /** Runs the pending tool calls, records their results, then resumes the model loop
     * (or ends the turn if one of them handed the work off). */
    suspend fun apply(
        pending: List<PendingTool>,
        onText: suspend (String) -> Unit,
        onTool: suspend (String) -> Unit,
        onReasoning: suspend (String) -> Unit = {},
    ): TurnResult {
        // These flags are seeded into loop, so an empty model reply right after applied writes
        // takes the after-writes path instead of the generic nudge.
        var toolsOk = false
        var wrapUp = false
        var terminal = false
        var handoff: String? = null
        for (item in pending) {
            onTool(toolHint(item.call, "applied"))
            // A thrown tool failure becomes an "error: …" result instead of aborting. The other
            // pending calls still run.
            val outcome = runCatching {
                withContext(Dispatchers.IO) {
                    // onApplied is told about the call before execute runs it.
                    tools.onApplied(item.call.function.name)
                    tools.execute(item.call.function.name, item.call.function.arguments)
                }
            }
            val result = outcome.getOrElse { "error: ${it.message}" }
            if (outcome.isSuccess) {
                val name = item.call.function.name
                toolsOk = true
                if (tools.isWrapUpWrite(name)) wrapUp = true
                if (tools.isTerminalWrite(name)) terminal = true
                // If several calls hand off, the last handoff result wins. Every pending call
                // still runs before the handoff is acted on.
                if (tools.isHandoff(name, item.call.function.arguments)) handoff = result
            }
            // Every call gets a tool message, success or not, so each tool_call id in history has
            // a matching result.
            appendToolResult(item.call, result)
        }
        noteSessions()
        if (handoff != null) {
            return handedOff(handoff, null)
        }
        // Passes false for proactive compaction, with the flags gathered above.
        return loop(onText, onTool, onReasoning, false, toolsOk, wrapUp, terminal)
    }

    /** Rejects pending calls by appending "rejected by user" tool results,
     *  then continues the conversation. */
    suspend fun reject(
        pending: List<PendingTool>,
        onText: suspend (String) -> Unit,
        onTool: suspend (String) -> Unit,
        onReasoning: suspend (String) -> Unit = {},
    ): TurnResult {
        // Each rejected call still gets a tool result, so the model sees a reply for every call it
        // made.
        for (p in pending) {
            onTool(toolHint(p.call, "rejected"))
            appendToolResult(p.call, "rejected by user")
        }
        return loop(
            onText,
            onTool,
            onReasoning,
            false,
        )
    }

    /**
     * Answers pending calls by appending the user's reply as each tool's
     * result (or "skipped" when the reply is missing or blank) and continuing.
     */
    suspend fun answer(
        pending: List<PendingTool>,
        answers: List<String>,
        onText: suspend (String) -> Unit,
        onTool: suspend (String) -> Unit,
        onReasoning: suspend (String) -> Unit = {},
    ): TurnResult {
        for ((i, p) in pending.withIndex()) {
            onTool(toolHint(p.call, "answered"))
            // Answers match calls by position. For three calls and answers ["yes", " "], the
            // results are "yes", "skipped", "skipped".
            val reply = answers.getOrNull(i)?.takeIf { it.isNotBlank() } ?: "skipped"
            appendToolResult(p.call, reply)
        }
        return loop(
            onText,
            onTool,
            onReasoning,
            false,
        )
    }

    fun close() {
        // Closes the tools first, then logs the end of the session.
        tools.close(); log.event("session_end")
    }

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
        startToolsOk: Boolean = false,
        startWroteOk: Boolean = false,
        startTerminalOk: Boolean = false,
    ): TurnResult {
        // Config and key are read again on every entry, so changes apply at the next turn or
        // resume.
        val cfg = DeftApp.instance.configStore.config.value.agent
        val key = AgentKeyStore.get(context)
        // With no key the turn ends before any request. The user message or tool results already
        // added stay in history.
        if (key == null) {
            val err = AgentError("NO_KEY", "No OpenRouter API key")
            log.error(err)
            return TurnResult(error = err)
        }

        // All counters and nudge flags are local, so their once-only limits reset on each call to
        // loop, that is, per user turn or resume.
        var rounds = 0
        var overflowRetried = false
        var emptyContinues = 0
        // Set after the one silent retry of a bare "tool_calls" empty reply.
        var silentEmptyRetry = false
        /** One nudge after write tools if the model then returns an empty reply. */
        var afterWriteNudge = false
        /** One nudge when the model only ran tools and then returned an empty reply. */
        var keepWorkingNudge = false
        // Tracks whether any tool succeeded, a wrap-up write succeeded, or a terminal write
        // succeeded. These decide how an empty reply is handled.
        var toolsOk = startToolsOk
        var wroteOk = startWroteOk
        var terminalOk = startTerminalOk
        /** Watches for a tool returning the same result again and again. */
        val guard = RepeatGuard()
        while (true) {
            // Hard cap on requests. Overflow retries and silent empty retries decrement rounds, so
            // they do not use up this budget.
            if (rounds >= 80) {
                val err = AgentError("MAX_ROUNDS", "Stopped after 80 tool rounds")
                log.error(err)
                return TurnResult(error = err)
            }
            rounds++

            withContext(Dispatchers.IO) { pruneHistory() }
            // pruneHistory on the line above deletes old session folders on disk. This call trims
            // tool bodies inside the message list itself.
            AgentContext.pruneToolBodies(history)

            // Compaction runs only before the first request of a user turn. Later overflow is
            // handled reactively in the catch block below.
            if (proactiveCompact && rounds == 1) {
                maybeCompact(cfg, key)
            }

            // A snapshot of the history, so the size logged and attached to errors describes
            // exactly what was sent.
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
                throw e
            } catch (e: Throwable) {
                // Context overflow: compact once and retry the same round
                if (e.isContextOverflow() && !overflowRetried) {
                    // Only one compaction per loop call. A second overflow falls through to the
                    // generic error below.
                    overflowRetried = true
                    log.event(
                        "overflow",
                        buildJsonObject {
                            put("contextBytes", bytes)
                            put("estimatedTokens", AgentContext.estimateRequest(projected, toolDefs))
                        },
                    )
                    if (!compact(cfg, key)) {
                        val err = AgentError(
                            "COMPACT_FAILED",
                            "could not compact after context overflow",
                            contextBytes = bytes,
                        )
                        log.error(err)
                        return TurnResult(error = err)
                    }
                    // After a successful compaction, continue goes back to the top, prunes again
                    // and resends from the shorter history without counting the round.
                    rounds-- // retrying the same round
                    continue
                }
                // The model returned no text and no tool calls: retry or nudge it a bounded
                // number of times, or end the turn quietly when the work is already done.
                val empty = emptyTurn(e)
                // A non-null value means the model produced neither text nor tool calls. Any other
                // error skips this block and becomes an error result.
                if (empty != null) {
                    val finish = empty.finishReason
                    // Silent retry once per turn for a bare "tool_calls" finish
                    if (finish == "tool_calls" && !silentEmptyRetry) {
                        // Nothing is added to history, so the identical request is sent again.
                        // This happens at most once per loop call.
                        silentEmptyRetry = true
                        log.event(
                            "empty_retry",
                            buildJsonObject {
                                put("finishReason", finish)
                                put("contextBytes", bytes)
                            },
                        )
                        onReasoning("Empty tool_calls reply, retrying…")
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
                        // An empty text is a normal finish here; it is not reported as an error.
                        return TurnResult(text = "")
                    }
                    // A successful terminal write makes an empty reply a quiet finish with no
                    // nudge.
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
                    // The generic case allows two nudges. For example, with finish "stop" and no
                    // tools run, the first and second empty replies add a nudge; the third falls
                    // through to the error below.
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
                // Reached for every error that is not a handled overflow or empty reply, and when
                // the empty-reply nudges are used up.
                val err = AgentError.from(e, contextBytes = bytes)
                log.error(err)
                return TurnResult(error = err)
            }

            // Stored exactly as returned
            history.add(reply.message)
            // Keeps the previous count when the reply has no usage.
            reply.usage?.let { lastPromptTokens = it.promptTokens }
            log.event(
                "assistant",
                buildJsonObject {
                    // Lengths logged here are String.length character counts, not encoded byte
                    // sizes.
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
            // A reply without tool calls ends the turn. A missing content becomes empty text.
            if (calls.isEmpty()) {
                // No tool calls: the turn ends with the reply text
                return TurnResult(text = reply.message.content ?: "")
            }

            // Calls are split into questions, calls that run now, and calls that need approval. If
            // only calls that run now are present, the loop goes to the next round after running
            // them.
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
                    appendToolResult(call, "error: $blocked")
                }
                blocked == null
            }

            var handoff: String? = null
            var stuck: String? = null
            for (call in auto) {
                // Once a handoff or a stuck verdict occurs, later calls in the same reply are not
                // run. Each one only gets a skip result.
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
                // A failure becomes the result text. Argument errors whose message mentions JSON
                // are also logged as TOOL_ARGS.
                var result = outcome.getOrElse { err ->
                    if (err is IllegalArgumentException &&
                        err.message?.contains("json", ignoreCase = true) == true
                    ) {
                        log.error(AgentError("TOOL_ARGS", err.message ?: "bad tool args"))
                    }
                    "error: ${err.message}"
                }
                val name = call.function.name
                if (outcome.isSuccess) {
                    toolsOk = true
                    if (tools.isWrapUpWrite(name)) wroteOk = true
                    if (tools.isTerminalWrite(name)) terminalOk = true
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
            // Picks up any session status change caused by the tools just run.
            noteSessions()

            // Approval and question calls get skip results, so every call in the reply has an
            // answer before the turn ends.
            if (handoff != null) {
                for (call in applyWrites + questions) {
                    appendToolResult(call, "skipped: work was handed off to another tab")
                }
                return handedOff(handoff, reply.message.content)
            }

            // The stuck message is added to history as an assistant message. The returned text
            // joins non-blank reply content and that message; for example, content "Checking"
            // gives "Checking\n\n<stuck text>".
            if (stuck != null) {
                for (call in applyWrites + questions) {
                    appendToolResult(
                        call,
                        "skipped: the turn was stopped because a tool kept returning the same result",
                    )
                }
                log.event("stuck", buildJsonObject { put("rounds", rounds) })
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
                // Questions in the same reply are not shown while writes are pending. They get a
                // skip result telling the model to ask again later.
                for (call in questions) {
                    appendToolResult(call, "skipped: ask again after the pending changes are applied or rejected")
                }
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
                // The turn pauses here. The UI resumes it through apply or reject with these
                // calls. A kind that kindOf cannot resolve defaults to WRITE.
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
                // Questions pause the turn. Answers come back through answer, which matches them
                // by position in this list.
                return TurnResult(
                    text = reply.message.content,
                    pending = questions.map { call ->
                        PendingTool(call, ToolKind.QUESTION, tools.preview(call.function.name, call.function.arguments))
                    },
                )
            }
        }
    }

  private fun handedOff(result: String, assistantText: String?): TurnResult {
    // The handoff result is logged capped at 240 characters.
    log.event("handoff", buildJsonObject { put("result", result.take(240)) })
    // The note is the result with its first character capitalized and a period added; "moved work"
    // becomes "Moved work.". It is stored as an assistant message.
    val note = result.replaceFirstChar { it.uppercase() }.let { "$it." }
    history.add(ChatMessage(role = "assistant", content = note))
    // The reply's own text is returned when non-blank; otherwise the note is.
    return TurnResult(assistantText?.takeIf { it.isNotBlank() } ?: note)
  }

  /**
   * History entry and log event for one tool result. Oversized results are
   * replaced by an overflow stub.
   */
  private suspend fun appendToolResult(call: ToolCall, result: String) {
    // Truncation runs on the IO dispatcher. When a result is cut, the model receives the overflow
    // stub tied to the call id instead of the text.
    val truncated = withContext(Dispatchers.IO) { truncatedResult(result, this@AgentHarness, call) }
    val wire = if (truncated.truncated) AgentContext.stubForOverflow(truncated, call.id) else truncated.text
    // Log which tool produced how much.
    log.event("tool", buildJsonObject {
      put("name", call.function.name)
      put("resultBytes", result.length)
      put("sentBytes", wire.length)
      put("truncated", truncated.truncated)
      // "ok" is judged only by the "error:" prefix, so rejected, skipped and answered results
      // count as ok.
      put("ok", !result.startsWith("error:"))
      AgentLog.toolNote(call.function.name, result)?.let { put("note", it) }
    })
    // The call id and name link this tool message to its call in the assistant message.
    history.add(ChatMessage("tool", wire, call.id, call.function.name))
  }

  /** One-line hint for a tool call: name, argument preview and optional suffix. */
  private fun toolHint(call: ToolCall, suffix: String = ""): String {
    // The preview is trimmed, flattened to one line and capped at 72 characters. For example,
    // read_file with preview "src/a.kt" and suffix "applied" gives "read_file · src/a.kt —
    // applied".
    val arg = tools.preview(call.function.name, call.function.arguments)
      .trim().replace('\n', ' ').take(72)
    return buildString {
      append(call.function.name)
      if (arg.isNotBlank()) append(" · ").append(arg)
      if (suffix.isNotBlank()) append(" — ").append(suffix)
    }
  }

  private fun ensureSystem() {
    if (system != null) return
    // The skill asset is read in full, once per harness.
    val skill = context.assets.open("agent/SKILL.md").bufferedReader().use { it.readText() }
    system = skill
    // Inserted at the front, so the system messages lead the history even if it already holds
    // messages.
    history.add(0, ChatMessage(role = "system", content = skill))
    history.add(1, ChatMessage(role = "system", content = AgentContext.workspaceLine(workspaceId)))
    if (isHome) {
      lastStatusLine = AgentSession.statusSystemLine()
      history.add(2, ChatMessage(role = "system", content = lastStatusLine))
    }
    log.event("skill", buildJsonObject { put("bytes", skill.length) })
  }

  /** Adds the session status line again whenever it changes (home only). */
  private fun noteSessions() {
    // Only the home workspace tracks session status.
    if (!isHome) return
    val line = AgentSession.statusSystemLine()
    if (line == lastStatusLine) return
    lastStatusLine = line
    // New status lines are appended as system messages in the middle of the conversation; earlier
    // ones are not replaced.
    history.add(ChatMessage(role = "system", content = line))
  }

  private suspend fun maybeCompact(cfg: AgentConfig, key: String) {
    AgentContext.pruneToolBodies(history)
    // Tool bodies are pruned first so the budget check sees the trimmed history. A failed
    // compaction here is ignored and the request goes ahead.
    if (!AgentContext.overBudget(history, toolDefs, cfg, lastPromptTokens)) return
    compact(cfg, key)
  }

  /**
   * Replaces the older part of the history with a model-written checkpoint,
   * keeping system messages and the recent tail. @return true on success.
   */
  private suspend fun compact(cfg: AgentConfig, key: String): Boolean {
    AgentContext.pruneToolBodies(history)
    // The head runs from the first non-system message up to the live tail. If the tail cannot
    // start after that point, there is nothing to summarize.
    val start = AgentContext.firstNonSystem(history)
    val n = history.size
    val tail = AgentContext.tailStart(history, 8000)
    var tailIdx = AgentContext.repairTailStart(history, tail)
    if (tailIdx <= start) return false
    // Never start live tail on a tool result (orphaned tool call pair).
    if (history.getOrNull(tailIdx)?.role == "tool") {
      log.error(AgentError("TRIM_ORPHAN", "compact tail started on a tool result"))
      tailIdx = AgentContext.repairTailStart(history, tailIdx)
      if (tailIdx <= start) return false
    }
    // Copies are needed because history is cleared below, and subList views over it would no
    // longer be valid.
    val systems = history.subList(0, start).toList()
    val head = history.subList(start, tailIdx).toList()
    val keptTail = history.subList(tailIdx, n).toList()
    if (head.isEmpty()) return false

    val prompt = "Write a checkpoint of the conversation so far. Output ONLY the markdown sections below. " +
      "Keep every section. Be terse. Preserve exact paths, ids, errors, and decisions. Do not mention that " +
      "context was compacted. Do not continue the user's task.\n\n" +
      "## Objective\n## Important Details\n## Work State\n### Completed\n### Active\n### Blocked\n## Next Move\n## Relevant Files"

    // First try real roles so the model sees tool_calls structure. If that is
    // over budget, flatten the head into a single user message.
    val structured = systems + AgentContext.attachmentsAsText(head) + ChatMessage(role = "user", content = prompt)
    // The checkpoint reply is capped at 4096 tokens. A config of 8192 becomes 4096; 2000 stays
    // 2000.
    val compactCfg = cfg.copy(maxTokens = minOf(cfg.maxTokens, 4096))
    // If the structured request is itself over budget, the head is serialized into one user
    // message. That drops the tool-call structure but keeps the content.
    val flatten = AgentContext.overBudget(structured, toolDefs, compactCfg, lastPromptTokens)
    val transcriptMessages = if (flatten) {
      systems + ChatMessage(
        role = "user",
        content = AgentContext.serializeForSummary(head) + "\n\n$prompt",
      )
    } else {
      structured
    }
    // The flattened request runs under its own session name.
    val compactionSession = if (flatten) sessionId + "-compact" else sessionId

    val reply = try {
      withContext(Dispatchers.IO) {
        compactReply(cfg, key, compactCfg, transcriptMessages, this@AgentHarness, compactionSession)
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      log.event("compact_failed", buildJsonObject { put("message", (e.message ?: e.javaClass.simpleName).take(300)) })
      return false
    }

    // A blank checkpoint counts as failure, and history stays unchanged.
    val summary = reply.message.content?.trim().orEmpty()
    if (summary.isEmpty()) {
      log.event("compact_failed", buildJsonObject { put("message", "empty summary") })
      return false
    }
    // Boundary message must not duplicate tail's first role (e.g. user before a user tail).
    val tailRole = keptTail.firstOrNull()?.role
    // The boundary takes the role opposite to the tail's first message, so no two same-role
    // messages sit next to each other. A tool or system start, or an empty tail, gets "user".
    val boundaryRole = when (tailRole) {
      "user" -> "assistant"
      "assistant" -> "user"
      else -> "user"
    }
    val boundary = ChatMessage(
      role = boundaryRole,
      content = AgentContext.wrapCheckpoint(summary, AgentContext.skillReads(head)),
    )
    // History becomes the system messages, then the checkpoint, then the kept tail.
    history.clear()
    history.addAll(systems)
    history.add(boundary)
    history.addAll(keptTail)
    lastPromptTokens = null
    log.event("compact", buildJsonObject {
      put("headMessages", head.size)
      put("tailMessages", keptTail.size)
      put("summaryBytes", summary.length)
      reply.usage?.let { put("promptTokens", it.promptTokens); put("cachedTokens", it.cachedTokens) }
    })
    return true
  }

  /** Deletes the oldest session folders (journal and tool-out dumps), keeping [KEEP_SESSIONS]. */
  private fun pruneHistory() {
    // Sibling folders of this session's folder are sorted newest first. Dropping KEEP_SESSIONS - 1
    // keeps 19 of them plus the current one. With 25 others, the 6 oldest are deleted.
    val root = log.dir.parentFile ?: return
    root.listFiles { f -> f.isDirectory && f != log.dir }.orEmpty()
      .sortedByDescending { it.lastModified() }
      .drop(KEEP_SESSIONS - 1)
      .forEach { it.deleteRecursively() }
  }

  /** Approximate bytes the model received. Defaults to the current history. */
  private fun contextBytes(messages: List<ChatMessage> = history): Int =
    messages.sumOf { (it.content?.length ?: 0) + (it.name?.length ?: 0) +
      (it.tool_calls?.sumOf { c -> c.function.name.length + c.function.arguments.length } ?: 0) }

    companion object {
        private const val AFTER_WORK_NUDGE = "You returned no text after writes. If the user's request is not finished, call the next tools now. If it is finished, write one or two short sentences (minimum one). Do not return empty."
        private const val HANDOFF_SKIPPED = "skipped: work was handed off to another tab"
        private const val KEEP_WORKING_NUDGE = "You only read or listed files and then returned empty. The user's request is not done. Call tools now and make the changes. Do not stop after listing files. Do not return empty."
        private const val MAX_EMPTY_CONTINUES = 2
        private const val MAX_TOOL_ROUNDS = 80
        /**
         * Counts the current session, which pruneHistory never deletes.
         */
        private const val KEEP_SESSIONS = 20
        private const val STUCK_SKIPPED = "skipped: the turn was stopped because a tool kept returning the same result"

        /** The first EMPTY_MODEL [AgentTurnException] in the cause chain of [t], or null. */
        private fun emptyTurn(t: Throwable): AgentTurnException? {
            // Walks t, then its cause, and so on, so an EMPTY_MODEL error wrapped inside another
            // exception is still found.
            var cur: Throwable? = t
            while (cur != null) {
                if (cur is AgentTurnException && cur.code == "EMPTY_MODEL") {
                    return cur
                }
                cur = cur.cause
            }
            return null
        }

        /**
         * "length" means the reply was cut off at the token limit, so the model is asked to
         * continue. Every other finish reason, including null, gets the generic prompt.
         */
        private fun emptyContinuePrompt(finishReason: String?): String =
            if (finishReason == "length") {
                "Your last reply was cut off (max tokens) with no text and no tool calls. Continue from where you left off: call a tool or write the next output."
            } else {
                "The user's request is not finished. Call tools now and do the work. If you are done, write one or two short sentences (minimum one). Do not return empty."
            }
    }
}
