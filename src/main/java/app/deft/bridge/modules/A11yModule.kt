package app.deft.bridge.modules

import app.deft.a11y.DeftAccessibilityService
import app.deft.bridge.BridgeErrors
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.jsonArg
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** `a11y.*`: the screen, through [DeftAccessibilityService], for the app holding the access. */
class A11yModule : BridgeModule {

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
        val service = DeftAccessibilityService.instance
            ?: return BridgeOutcome.Err(BridgeErrors.UNSUPPORTED, "Turn on Deft in Android's accessibility settings")
        val args = request.args
        return when (request.method) {
            "a11y.windowTree" -> {
                val depth = args["maxDepth"]?.jsonPrimitive?.intOrNull ?: DEFAULT_DEPTH
                val max = args["maxNodes"]?.jsonPrimitive?.intOrNull ?: DEFAULT_NODES
                service.windowTree(depth.coerceIn(1, DEFAULT_DEPTH), max.coerceIn(1, DEFAULT_NODES))
                    ?.let { BridgeOutcome.Ok(it) }
                    ?: BridgeOutcome.Err(BridgeErrors.UNSUPPORTED, "No window can be read now")
            }
            "a11y.perform" -> {
                val nodeId = jsonArg(args, "nodeId") ?: return missing("nodeId")
                val action = jsonArg(args, "action") ?: return missing("action")
                service.perform(nodeId, action, jsonArg(args, "text"))
                    ?.let { BridgeOutcome.Err(BridgeErrors.INVALID_ARGS, it) } ?: BridgeOutcome.Ok()
            }
            "a11y.gesture" -> {
                val points = (args["path"] as? JsonArray).orEmpty().map { p ->
                    val o = p as? JsonObject ?: return missing("path of {x, y} points")
                    val x = o["x"]?.jsonPrimitive?.floatOrNull ?: return missing("path of {x, y} points")
                    val y = o["y"]?.jsonPrimitive?.floatOrNull ?: return missing("path of {x, y} points")
                    x to y
                }
                if (points.isEmpty()) return missing("path")
                val duration = args["durationMs"]?.jsonPrimitive?.longOrNull ?: DEFAULT_GESTURE_MS
                BridgeOutcome.Ok(buildJsonObject { put("completed", service.gesture(points, duration.coerceIn(1L, MAX_GESTURE_MS))) })
            }
            "a11y.global" -> {
                val action = jsonArg(args, "action") ?: return missing("action")
                val done = service.global(action)
                    ?: return BridgeOutcome.Err(BridgeErrors.INVALID_ARGS, "unknown action: $action")
                BridgeOutcome.Ok(buildJsonObject { put("done", done) })
            }
            else -> BridgeOutcome.Err(BridgeErrors.UNSUPPORTED, request.method)
        }
    }

    private fun missing(what: String) = BridgeOutcome.Err(BridgeErrors.INVALID_ARGS, "$what required")

    private companion object {
        const val DEFAULT_DEPTH = 30
        const val DEFAULT_NODES = 500
        const val DEFAULT_GESTURE_MS = 300L
        const val MAX_GESTURE_MS = 60_000L
    }
}
