@file:JvmName("BridgeServiceKt")

package app.deft.bridge

import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Starts the bridge service as a foreground service. */
internal fun ContextCompatStart(context: Context) {
    // The started service must call startForeground soon after, or the system stops it with an
    // error.
    context.startForegroundService(Intent(context, BridgeService::class.java))
}

/** The bridge's JSON reader for frames and payloads. */
internal val bridgeJson = Json { ignoreUnknownKeys = true }

/** Reads a string member of [obj] at [key], or null if absent or JSON null. */
fun jsonArg(obj: JsonObject, key: String): String? = obj[key]?.jsonPrimitive?.contentOrNull

/** [jsonArg] in the receiver form. */
@JvmName("jsonArgOf")
fun JsonObject.jsonArg(key: String): String? = jsonArg(this, key)

/** Logs a run-grant refusal to logcat. */
internal fun logGrantRefusal(appId: String, capability: String, code: String) {
    // Only the app id, capability and code are logged, never call arguments.
    Log.i("DeftBridge", "refused app=$appId capability=$capability code=$code")
}
