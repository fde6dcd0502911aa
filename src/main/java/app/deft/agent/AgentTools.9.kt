package app.deft.agent

import android.os.SystemClock
import app.deft.data.AppRepository
import app.deft.registry.DeftToolsParser
import app.deft.workspace.MyAppsStore
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class AgentTools(
    val repo: AppRepository,
    private val log: AgentLog?,
    private val runner: Lazy<ToolRunner>,
) {
    /** Custom tools currently offered to the model in this run. */
    @Volatile
    private var custom: List<CustomTools.Custom> = emptyList()

    private suspend fun runCustom(
        target: CustomTools.Custom,
        arguments: JsonObject,
    ): String {
        // Monotonic clock, so the logged duration is unaffected by wall-clock changes.
        val started = SystemClock.elapsedRealtime()
        val webId = MyAppsStore.webAppId(target.slug)
        // Resolve the tool fresh from the stored app on every call, so a tool
        // switched off or changed since the run began fails here instead of
        // running a stale handler.
        val row = repo.getApp(webId)
        val app = row?.let { repo.agentToolsFor(it) }
            ?.firstOrNull { it.consentKey() == target.tool.consentKey() }
        if (row == null || app == null) {
            // Drop it from this run's list so the model stops being offered it.
            custom = custom.filter { it.modelName != target.modelName }
            throw IllegalArgumentException(
                "tool ${target.modelName} is no longer available (switched off, changed or removed); " +
                    "the user can allow it again from the app's card in Settings"
            )
        }
        // Serialized before the try so the finally block can log its length even when validation
        // fails.
        val argsJson = arguments.toString()
        // Set before each throw inside the try, so the catch blocks keep the specific kind instead
        // of overwriting it.
        var errorKind: String? = null
        var resultBytes = 0
        try {
            val argsError = DeftToolsParser.argsError(app.params, arguments)
            if (argsError != null) {
                errorKind = "invalid_args"
                throw IllegalArgumentException("${target.modelName}: $argsError")
            }
            // Measured in characters of the serialized JSON, and checked only after the arguments
            // pass the declared params.
            if (argsJson.length > 16384) {
                errorKind = "invalid_args"
                throw IllegalArgumentException("${target.modelName}: arguments larger than 16 KB")
            }
            val raw = if (app.isolate)
                runner.value.callIsolate(readHandlerSource(row, app), app, argsJson)
            else
                runner.value.callPage(row, app, argsJson)
            if (raw.length > 1048576)
                throw ToolFailure("result larger than 1024 KB")
            // Set only after the size check, so an oversized result is logged with 0 bytes.
            resultBytes = raw.length
            return CustomTools.wrapOutput(target.modelName, raw)
        } catch (e: ToolFailure) {
            // The failure reaches the model wrapped like regular tool output,
            // with its message cut to 300 characters.
            errorKind = errorKind ?: "failed"
            throw ToolFailure(CustomTools.wrapOutput(target.modelName, (e.message ?: "").take(300)))
        } catch (e: Throwable) {
            errorKind = errorKind ?: e.javaClass.simpleName
            throw e
        } finally {
            val ms = SystemClock.elapsedRealtime() - started
            val meta = CustomTools.auditMetadata(
                app.name, app.isolate, ms, argsJson.length, resultBytes, errorKind,
            )
            // ok is true only when no error kind was recorded.
            val detail = meta + ("app" to JsonPrimitive(target.slug)) + ("ok" to JsonPrimitive(errorKind == null))
            log?.event("custom_tool", JsonObject(detail))
            // A logging failure is swallowed here, so it never replaces the tool's result or the
            // exception already leaving this method.
            runCatching {
                repo.log(
                    webId, "agent_tool", "agent.tools", "tool.call",
                    if (errorKind == null) "ok" else "error", meta.toString(),
                )
            }
        }
    }

}
