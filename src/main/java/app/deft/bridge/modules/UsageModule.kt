/*
 * Answers the "usage.stats" bridge method with each app's foreground time inside a requested
 * window. invoke checks, in order, the method name, that the app is on screen, the sinceMs/untilMs
 * window, usage access, and whether UsageStatsManager exists, returning an Err at the first
 * failure. Only then does it query and aggregate stats off the main thread and return them as a
 * JSON array.
 */
package app.deft.bridge.modules

import android.app.usage.UsageStatsManager
import android.content.Context
import app.deft.bridge.AppsSpec
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.HostSurfaces
import app.deft.bridge.jsonArg
import app.deft.special.SystemAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class UsageModule(private val context: Context) : BridgeModule {

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
        if (request.method != "usage.stats") return BridgeOutcome.Err("unsupported", request.method)
        if (HostSurfaces.forRequest(request) == null)
            return BridgeOutcome.Err("unsupported", "The app is not on screen (open it, or show it in the agent's Preview)")

        // The error text says a null here means sinceMs is not before untilMs or the window
        // exceeds 366 days; first and second are the start and end passed to the query.
        val range = AppsSpec.usageRange(
            jsonArg(request.args, "sinceMs"),
            jsonArg(request.args, "untilMs"),
        ) ?: return BridgeOutcome.Err("invalid_args", "sinceMs must be before untilMs, and the window at most 366 days")

        if (!SystemAccess.USAGE_ACCESS.isGranted(context))
            return BridgeOutcome.Err("os_permission_missing", "Usage access")
        val usageManager = context.getSystemService(UsageStatsManager::class.java)
            ?: return BridgeOutcome.Err("unsupported", "Usage statistics are not available on this phone")

        // A SecurityException is mapped to the same error as the grant check above, covering
        // access lost between that check and the query.
        return withContext(Dispatchers.IO) {
            try {
                val stats = usageManager.queryAndAggregateUsageStats(range.first, range.second)
                // Apps with zero foreground time are dropped and the rest listed longest first, so
                // packages with 5000 ms and 1200 ms appear in that order.
                val rows = stats.values
                    .filter { it.totalTimeInForeground > 0 }
                    .sortedByDescending { it.totalTimeInForeground }
                val out: JsonElement = buildJsonArray {
                    for (row in rows) add(buildJsonObject {
                        put("package", row.packageName)
                        put("foregroundMs", row.totalTimeInForeground)
                        put("lastUsed", row.lastTimeUsed)
                    })
                }
                BridgeOutcome.Ok(out)
            } catch (e: SecurityException) {
                BridgeOutcome.Err("os_permission_missing", "Usage access")
            }
        }
    }
}
