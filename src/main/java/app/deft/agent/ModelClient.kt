package app.deft.agent

import app.deft.config.AgentConfig
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

// The model client: one streamed POST to {api_base}/chat/completions (OpenAI-style `data:` chunks
// ending with [DONE]), with a few retries for failures that may pass.

/** The chat/completions request body. */
@Serializable
internal data class ChatRequest(
    val model: String,
    val messages: List<ApiChatMessage>,
    val tools: List<ToolDef>? = null,
    val max_tokens: Int,
    val stream: Boolean = true,
    val stream_options: StreamOpts = StreamOpts(include_usage = true),
    val reasoning: ReasoningOpts? = ReasoningOpts("medium"),
    val user: String? = null,
)

private val wire = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }

private const val MAX_ATTEMPTS = 3
private const val MAX_WAIT_MS = 30_000L

private val OVERFLOW = Regex(
    "context.{0,20}(length|window|limit)|maximum context|too many tokens|prompt is too long",
    RegexOption.IGNORE_CASE,
)

/** True when this failure (or a cause) says the request did not fit the model's context. */
fun Throwable.isContextOverflow(): Boolean = generateSequence(this) { it.cause }.any {
    it is HttpStatusException && (it.code == 413 || (it.code == 400 && OVERFLOW.containsMatchIn(it.message ?: "")))
}

/** One model round for [messages], streaming text and reasoning as they grow. */
internal suspend fun AgentHarness.requestReply(
    cfg: AgentConfig,
    key: String,
    messages: List<ChatMessage>,
    onText: suspend (String) -> Unit,
    onReasoning: suspend (String) -> Unit,
): ModelReply {
    val body = ChatRequest(cfg.model, messages.map { it.toApi() }, toolDefs.ifEmpty { null }, cfg.maxTokens, user = sessionId)
    return withRetries { stream(cfg, key, body, onText, onReasoning) }
}

/** The checkpoint request of a compaction, under [session] and [compactCfg]'s token cap. */
internal suspend fun compactReply(
    cfg: AgentConfig,
    key: String,
    compactCfg: AgentConfig,
    messages: List<ChatMessage>,
    harness: AgentHarness,
    session: String,
): ModelReply {
    val body = ChatRequest(compactCfg.model, messages.map { it.toApi() }, harness.toolDefs.ifEmpty { null }, compactCfg.maxTokens, user = session)
    return withRetries { stream(cfg, key, body, {}, {}) }
}

/** [result] cut to what the model is sent; a cut result is kept whole in <sessionDir>/tool-out/. */
internal fun truncatedResult(result: String, harness: AgentHarness, call: ToolCall): TruncatedTool {
    val shown = AgentContext.truncateTool(result)
    if (shown.truncated) runCatching {
        File(harness.log.dir, "tool-out/${AgentContext.safeId(call.id)}.txt").apply { parentFile?.mkdirs() }.writeText(result)
    }
    return shown
}

private suspend fun <T> withRetries(block: suspend () -> T): T {
    var attempt = 0
    while (true) {
        try {
            return block()
        } catch (e: Throwable) {
            currentCoroutineContext().ensureActive()
            attempt++
            val retryable = when (e) {
                is NonRetryableException, is AgentTurnException -> false
                is HttpStatusException -> e.code == 408 || e.code == 429 || e.code >= 500
                else -> e is IOException
            }
            if (!retryable || attempt >= MAX_ATTEMPTS) throw e
            delay(((e as? HttpStatusException)?.retryAfterMs ?: (1000L shl (attempt - 1))).coerceIn(0, MAX_WAIT_MS))
        }
    }
}

private suspend fun stream(
    cfg: AgentConfig,
    key: String,
    body: ChatRequest,
    onText: suspend (String) -> Unit,
    onReasoning: suspend (String) -> Unit,
): ModelReply {
    val conn = URL(cfg.apiBase.trimEnd('/') + "/chat/completions").openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.connectTimeout = 30_000
    conn.readTimeout = 180_000
    conn.setRequestProperty("Authorization", "Bearer $key")
    conn.setRequestProperty("Content-Type", "application/json")
    conn.setRequestProperty("Accept", "text/event-stream")
    // A blocking read does not see cancellation: closing the connection ends it.
    val onCancel = currentCoroutineContext()[Job]?.invokeOnCompletion { conn.disconnect() }
    try {
        conn.outputStream.use { it.write(wire.encodeToString(ChatRequest.serializer(), body).toByteArray()) }
        val code = conn.responseCode
        if (code !in 200..299) {
            val text = runCatching { conn.errorStream?.bufferedReader()?.use { it.readText() } }.getOrNull().orEmpty()
            val message = runCatching { wire.decodeFromString(ErrorWrap.serializer(), text).error?.message }.getOrNull()
                ?: text.take(300).ifBlank { "HTTP $code" }
            val retryAfter = conn.getHeaderField("Retry-After")?.trim()?.toLongOrNull()?.times(1000)
            throw HttpStatusException(code, message, retryAfter)
        }
        val acc = SseAcc()
        conn.inputStream.bufferedReader().use { reader ->
            while (true) {
                val line = reader.readLine() ?: break
                if (!line.startsWith("data:")) continue
                val data = line.removePrefix("data:").trim()
                if (data == "[DONE]") break
                if (data.isNotEmpty()) readChunk(wire.parseToJsonElement(data) as? JsonObject ?: continue, acc, onText, onReasoning)
            }
        }
        val calls = acc.tools.map { (index, call) -> call.toCall(index) }
        val text = acc.content.toString()
        if (text.isBlank() && calls.isEmpty()) {
            throw AgentTurnException("EMPTY_MODEL", "The model returned no text and no tool call", acc.finish)
        }
        return ModelReply(ChatMessage("assistant", text.ifEmpty { null }, tool_calls = calls.ifEmpty { null }), acc.finish, acc.usage)
    } finally {
        onCancel?.dispose()
        conn.disconnect()
    }
}

private suspend fun readChunk(chunk: JsonObject, acc: SseAcc, onText: suspend (String) -> Unit, onReasoning: suspend (String) -> Unit) {
    runCatching { wire.decodeFromJsonElement(ErrorWrap.serializer(), chunk) }.getOrNull()?.error?.let {
        throw NonRetryableException(AgentTurnException("MODEL_ERROR", it.message ?: "the model stream failed"))
    }
    val choice = (chunk["choices"] as? JsonArray)?.firstOrNull() as? JsonObject
    val delta = choice?.get("delta") as? JsonObject
    delta.str("content")?.takeIf { it.isNotEmpty() }?.let { acc.content.append(it); onText(acc.content.toString()) }
    (delta.str("reasoning") ?: delta.str("reasoning_content"))?.takeIf { it.isNotEmpty() }?.let {
        acc.reasoning.append(it)
        onReasoning(acc.reasoning.toString())
    }
    (delta?.get("tool_calls") as? JsonArray)?.forEach { element ->
        val piece = element as? JsonObject ?: return@forEach
        val call = acc.tools.getOrPut(piece.int("index") ?: acc.tools.size) { ToolCallAcc() }
        piece.str("id")?.let { call.id = it }
        val fn = piece["function"] as? JsonObject
        fn.str("name")?.let { call.name.append(it) }
        fn.str("arguments")?.let { call.arguments.append(it) }
    }
    choice.str("finish_reason")?.let { acc.finish = it }
    (chunk["usage"] as? JsonObject)?.let { u ->
        val details = u["prompt_tokens_details"] as? JsonObject
        acc.usage = TokenUsage(
            u.int("prompt_tokens") ?: 0, u.int("completion_tokens") ?: 0,
            details.int("cached_tokens") ?: 0, details.int("cache_write_tokens") ?: 0,
        )
    }
}

private fun JsonObject?.str(key: String): String? = (this?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

private fun JsonObject?.int(key: String): Int? = (this?.get(key) as? JsonPrimitive)?.intOrNull

/** The wire form: images and PDFs go as content parts after the text. */
private fun ChatMessage.toApi(): ApiChatMessage {
    val parts = images.orEmpty().map { url ->
        buildJsonObject { put("type", JsonPrimitive("image_url")); put("image_url", buildJsonObject { put("url", JsonPrimitive(url)) }) }
    } + files.orEmpty().map { f ->
        buildJsonObject {
            put("type", JsonPrimitive("file"))
            put("file", buildJsonObject { put("filename", JsonPrimitive(f.filename)); put("file_data", JsonPrimitive(f.dataUrl)) })
        }
    }
    val body: JsonElement? = if (parts.isEmpty()) content?.let(::JsonPrimitive) else JsonArray(
        listOfNotNull(content?.takeIf { it.isNotEmpty() }?.let { buildJsonObject { put("type", JsonPrimitive("text")); put("text", JsonPrimitive(it)) } }) + parts,
    )
    return ApiChatMessage(role, body, tool_call_id, name, tool_calls)
}
