package app.deft.agent

import android.content.Context
import app.deft.workspace.AgentWorkspace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AgentHarness(
    private val context: Context,
    val workspaceId: String,
    val log: AgentLog = AgentLog.create(context, workspaceId),
) {

    /** The tool schemas offered to the model (name, description, parameters), sorted by name. */
    val toolDefs: List<ToolDef> get() = tools.specs.sortedBy { it.name }.map {
        ToolDef(function = ToolFn(it.name, it.description, it.parameters))
    }

    val sessionId: String get() = log.sessionId

    private val tools = AgentTools(context, log.dir, workspaceId, log)

    /** The conversation messages, oldest first. */
    private val history = mutableListOf<ChatMessage>()

    private var lastPromptTokens: Int? = null

    private var lastStatusLine: String? = null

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
        ensureSystem()
        noteSessions()
        log.event("user", buildJsonObject {
            // Only the first 2000 characters of the typed text are logged. History keeps the full
            // composed text.
            put("text", typed.take(2000))
            if (images.isNotEmpty()) put("images", images.size)
            if (files.isNotEmpty()) put("files", files.size)
            if (textFiles > 0) put("text_files", textFiles)
        })
        history.add(
            ChatMessage(
                "user", text,
                images = images.takeIf { it.isNotEmpty() },
                files = files.takeIf { it.isNotEmpty() },
            )
        )
        tools.latestUserText = typed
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
        var toolsOk = false
        var wrapUp = false
        var terminal = false
        var handoff: String? = null
        for (item in pending) {
            onTool(toolHint(item.call, "applied"))
            // A failed tool does not abort the batch. Its exception message becomes the tool
            // result, so the model sees the error and the remaining calls still run.
            val outcome = runCatching {
                // Tool execution runs on the IO dispatcher so blocking file work stays off the
                // caller's thread.
                withContext(Dispatchers.IO) {
                    tools.onApplied(item.call.function.name)
                    tools.execute(item.call.function.name, item.call.function.arguments)
                }
            }
            val result = outcome.getOrElse { "error: ${it.message}" }
            // Only successful calls set the flags, so a failed write counts neither as work done
            // nor as wrap-up.
            if (outcome.isSuccess) {
                val name = item.call.function.name
                toolsOk = true
                if (tools.isWrapUpWrite(name)) wrapUp = true
                if (tools.isTerminalWrite(name)) terminal = true
                // When several handoff calls succeed, the result of the last one wins.
                if (tools.isHandoff(name, item.call.function.arguments)) handoff = result
            }
            // Every pending call gets a result appended, including failed ones.
            appendToolResult(item.call, result)
        }
        noteSessions()
        // A handoff ends the turn here, and the model loop is not resumed for this tab.
        if (handoff != null) {
            return handedOff(handoff, null)
        }
        return loop(onText, onTool, onReasoning, false, toolsOk, wrapUp, terminal)
    }

    companion object {
        private const val AFTER_WORK_NUDGE = "You returned no text after writes. If the user's request is not finished, call the next tools now. If it is finished, write one or two short sentences (minimum one). Do not return empty."
        private const val HANDOFF_SKIPPED = "skipped: work was handed off to another tab"
        private const val KEEP_WORKING_NUDGE = "You only read or listed files and then returned empty. The user's request is not done. Call tools now and make the changes. Do not stop after listing files. Do not return empty."
        private const val MAX_EMPTY_CONTINUES = 2
        private const val MAX_TOOL_ROUNDS = 80
        private const val STUCK_SKIPPED = "skipped: the turn was stopped because a tool kept returning the same result"

        /** The first EMPTY_MODEL [AgentTurnException] in the cause chain of [t], or null. */
        private fun emptyTurn(t: Throwable): AgentTurnException? {
            // The check walks the whole cause chain, because the EMPTY_MODEL exception may arrive
            // wrapped in other exceptions.
            var cur: Throwable? = t
            while (cur != null) {
                if (cur is AgentTurnException && cur.code == "EMPTY_MODEL") {
                    return cur
                }
                cur = cur.cause
            }
            return null
        }

        private fun emptyContinuePrompt(finishReason: String?): String =
            if (finishReason == "length") {
                "Your last reply was cut off (max tokens) with no text and no tool calls. Continue from where you left off: call a tool or write the next output."
            } else {
                "The user's request is not finished. Call tools now and do the work. If you are done, write one or two short sentences (minimum one). Do not return empty."
            }
    }
}
