package app.deft.agent

import android.content.Context
import app.deft.config.AgentConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.concurrent.CancellationException

class AgentHarness(
  private val context: Context,
  private val workspaceId: String,
  private val log: AgentLog,
  internal val tools: AgentTools,
  private val history: MutableList<ChatMessage>,
  /** True only for the home session, which also gets the session status line. */
  private val isHome: Boolean = false,
) {
  /** System prompt, loaded once. */
  private var system: String? = null

  /** Last prompt size the server reported. Drives compaction. */
  private var lastPromptTokens: Int? = null

  /** Status line last shown to the model (session block, home only). */
  private var lastStatusLine: String? = null

  private fun handedOff(result: String, assistantText: String?): TurnResult {
    log.event("handoff", buildJsonObject { put("result", result.take(240)) })
    // For example, "task moved" becomes "Task moved."
    val note = result.replaceFirstChar { it.uppercase() }.let { "$it." }
    history.add(ChatMessage(role = "assistant", content = note))
    // Non-blank assistant text wins; otherwise the note is returned.
    return TurnResult(assistantText?.takeIf { it.isNotBlank() } ?: note)
  }

  /**
   * History entry and log event for one tool result. Oversized results are
   * replaced by an overflow stub.
   */
  private suspend fun appendToolResult(call: ToolCall, result: String) {
    val truncated = withContext(Dispatchers.IO) { truncatedResult(result, this@AgentHarness, call) }
    // Only the wire text goes into history, so sentBytes can be smaller than resultBytes.
    val wire = if (truncated.truncated) AgentContext.stubForOverflow(truncated, call.id) else truncated.text
    // Log which tool produced how much.
    log.event("tool", buildJsonObject {
      put("name", call.function.name)
      put("resultBytes", result.length)
      put("sentBytes", wire.length)
      put("truncated", truncated.truncated)
      // A result counts as failed only when it starts with "error:".
      put("ok", !result.startsWith("error:"))
      AgentLog.toolNote(call.function.name, result)?.let { put("note", it) }
    })
    history.add(ChatMessage("tool", wire, call.id, call.function.name))
  }

  /** One-line hint for a tool call: name, argument preview and optional suffix. */
  private fun toolHint(call: ToolCall, suffix: String = ""): String {
    // The preview is flattened to one line and cut to 72 characters.
    val arg = tools.preview(call.function.name, call.function.arguments)
      .trim().replace('\n', ' ').take(72)
    return buildString {
      append(call.function.name)
      if (arg.isNotBlank()) append(" · ").append(arg)
      if (suffix.isNotBlank()) append(" — ").append(suffix)
    }
  }

  private fun ensureSystem() {
    // Runs only once, since system is set on the first call.
    if (system != null) return
    val skill = context.assets.open("agent/SKILL.md").bufferedReader().use { it.readText() }
    system = skill
    // Fixed indices put the skill, the workspace line and the home-only status line ahead of any
    // existing messages, in that order.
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
    if (!isHome) return
    val line = AgentSession.statusSystemLine()
    // An unchanged status is not repeated. A changed one is appended at the end, and earlier
    // status lines stay in history.
    if (line == lastStatusLine) return
    lastStatusLine = line
    history.add(ChatMessage(role = "system", content = line))
  }

  private suspend fun maybeCompact(cfg: AgentConfig, key: String) {
    AgentContext.pruneToolBodies(history)
    // Compaction runs only if the history is still over budget after tool bodies are pruned.
    if (!AgentContext.overBudget(history, toolDefs, cfg, lastPromptTokens)) return
    compact(cfg, key)
  }

  /**
   * Replaces the older part of the history with a model-written checkpoint,
   * keeping system messages and the recent tail. @return true on success.
   */
  private suspend fun compact(cfg: AgentConfig, key: String): Boolean {
    AgentContext.pruneToolBodies(history)
    val start = AgentContext.firstNonSystem(history)
    val n = history.size
    val tail = AgentContext.tailStart(history, 8000)
    var tailIdx = AgentContext.repairTailStart(history, tail)
    // If the tail reaches back into the system block, there is no older part to summarize.
    if (tailIdx <= start) return false
    // Never start live tail on a tool result (orphaned tool call pair).
    if (history.getOrNull(tailIdx)?.role == "tool") {
      log.error(AgentError("TRIM_ORPHAN", "compact tail started on a tool result"))
      // The tail start is repaired again from the bad index; if that leaves nothing before it,
      // compaction is skipped.
      tailIdx = AgentContext.repairTailStart(history, tailIdx)
      if (tailIdx <= start) return false
    }
    // toList copies each slice, because subList views into history become invalid once
    // history.clear runs below.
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
    // The summary reply is capped at 4096 tokens. A config of 16000 becomes 4096, while 2000 stays
    // 2000.
    val compactCfg = cfg.copy(maxTokens = minOf(cfg.maxTokens, 4096))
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

    val summary = reply.message.content?.trim().orEmpty()
    if (summary.isEmpty()) {
      log.event("compact_failed", buildJsonObject { put("message", "empty summary") })
      return false
    }
    // Boundary message must not duplicate tail's first role (e.g. user before a user tail).
    val tailRole = keptTail.firstOrNull()?.role
    // The checkpoint takes the opposite role of the first kept message. A user-first tail gets an
    // assistant checkpoint; a tail starting with anything else, or an empty tail, gets a user one.
    val boundaryRole = when (tailRole) {
      "user" -> "assistant"
      "assistant" -> "user"
      else -> "user"
    }
    val boundary = ChatMessage(
      role = boundaryRole,
      content = AgentContext.wrapCheckpoint(summary, AgentContext.skillReads(head)),
    )
    // Rebuilt order is systems, then the checkpoint, then the kept tail. Nothing is changed before
    // this point, so every earlier return false leaves history untouched.
    history.clear()
    history.addAll(systems)
    history.add(boundary)
    history.addAll(keptTail)
    // The server-reported size described the prompt before compaction, so it no longer applies.
    lastPromptTokens = null
    log.event("compact", buildJsonObject {
      put("headMessages", head.size)
      put("tailMessages", keptTail.size)
      put("summaryBytes", summary.length)
      reply.usage?.let { put("promptTokens", it.promptTokens); put("cachedTokens", it.cachedTokens) }
    })
    return true
  }

  /** Approximate bytes the model received. Defaults to the current history. */
  private fun contextBytes(messages: List<ChatMessage> = history): Int =
    messages.sumOf { (it.content?.length ?: 0) + (it.name?.length ?: 0) +
      (it.tool_calls?.sumOf { c -> c.function.name.length + c.function.arguments.length } ?: 0) }

  companion object {
    /** The [AgentTurnException] with code EMPTY_MODEL in the throwable chain, or null. */
    private fun emptyTurn(t: Throwable?): AgentTurnException? {
      // Walks the cause chain until a cause is null.
      var cur: Throwable? = t
      while (cur != null) {
        if (cur is AgentTurnException && cur.code == "EMPTY_MODEL") return cur
        cur = cur.cause
      }
      return null
    }

    /** Follow-up prompt after a turn that produced no text and no tool call. */
    private fun emptyContinuePrompt(finishReason: String?): String =
      if (finishReason == "length") {
        "Your last reply was cut off (max tokens) with no text and no tool calls. " +
          "Continue from where you left off: call a tool or write the next output."
      } else {
        "The user's request is not finished. Call tools now and do the work. " +
          "If you are done, write one or two short sentences (minimum one). Do not return empty."
      }
  }
}
