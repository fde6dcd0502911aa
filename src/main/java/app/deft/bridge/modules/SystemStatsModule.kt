/*
 * Answers the `system.stats` bridge call with one JSON object built from platform services, the
 * sticky battery broadcast, StatFs and per-core sysfs clock files. `invoke` checks the method name
 * first, then a per-web-app rate gate, and only then moves to the IO dispatcher to run `stats`.
 * `stats` builds a fixed set of sections, with `cpuFreq` added last. When a service or file is
 * missing, a section falls back to a placeholder value: zero, -1, false, null, or leaving the
 * `cpuFreq` key out.
 */
package app.deft.bridge.modules

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.CallRate
import app.deft.bridge.SystemStatsSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File

/**
 * `system.stats` -- a platform-wide snapshot of memory, thermal, battery,
 * storage and CPU clock state. The rate limit caps polling at one sample a
 * second per app.
 */
class SystemStatsModule(private val context: Context) : BridgeModule {

    /**
     * One call per 1,000 ms window. It is keyed by web app id in `invoke`, so each app is
     * throttled on its own.
     */
    private val rate = CallRate(1, 1_000L)

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
        if (request.method != "system.stats") {
            return BridgeOutcome.Err("unsupported", request.method)
        }
        // The timestamp is `elapsedRealtime`, which is monotonic, so changing the wall clock
        // cannot reopen the window early.
        if (!rate.tryAcquire(request.webAppId, SystemClock.elapsedRealtime())) {
            return BridgeOutcome.Err(
                "rate_limited",
                "At most one system.stats call a second",
            )
        }
        // Sysfs reads are file I/O; keep them off the caller's thread.
        return withContext(Dispatchers.IO) { BridgeOutcome.Ok(stats()) }
    }

    private fun stats() = buildJsonObject {
        val activityManager = context.getSystemService(ActivityManager::class.java)
        // If `ActivityManager` is unavailable, the fresh `MemoryInfo` is reported as is: zero
        // totals and `low` false.
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager?.getMemoryInfo(memoryInfo)
        put("memory", buildJsonObject {
            put("total", memoryInfo.totalMem)
            put("available", memoryInfo.availMem)
            put("low", memoryInfo.lowMemory)
        })

        // The headroom is null where it cannot be read or is NaN; the status
        // always reads.
        val powerManager = context.getSystemService(PowerManager::class.java)
        put("thermal", buildJsonObject {
            // A missing `PowerManager` passes -1, so `thermalName` gets a status code outside the
            // platform's own constants.
            put("status", SystemStatsSpec.thermalName(powerManager?.currentThermalStatus ?: -1))
            // The argument is a forecast of 10 seconds ahead. `runCatching` turns any throw from
            // the call into null rather than failing the whole snapshot.
            val headroom = runCatching { powerManager?.getThermalHeadroom(10) }.getOrNull()
            put("headroom", headroom?.takeUnless { it.isNaN() })
        })

        // Battery comes from the sticky broadcast -- no receiver needed.
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val batteryManager = context.getSystemService(BatteryManager::class.java)
        put("battery", buildJsonObject {
            put(
                "level",
                SystemStatsSpec.percent(
                    battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1,
                    battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1,
                ),
            )
            // FULL counts as charging as well, so a plugged-in battery at 100% still reports
            // `charging` true.
            val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            put("charging", status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL)
            // `Int.MIN_VALUE` is a sentinel that cannot be a real reading, so a missing extra
            // becomes null rather than a number. The extra is in tenths of a degree: 315 becomes
            // 31.5.
            val rawTemp = battery?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
                ?.takeIf { it != Int.MIN_VALUE }
            put("tempC", rawTemp?.let { it / 10.0 })
            put(
                "currentMa",
                batteryManager?.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
                    ?.let { SystemStatsSpec.milliAmps(it) },
            )
        })

        // Storage for the app's private area -- the filesDir.
        val stat = runCatching { StatFs(context.filesDir.path) }.getOrNull()
        // If StatFs cannot be built for `filesDir`, both figures report 0 instead of failing the
        // snapshot.
        put("storage", buildJsonObject {
            put("total", stat?.totalBytes ?: 0L)
            put("free", stat?.availableBytes ?: 0L)
        })

        // The `cpuFreq` key is left out entirely when no core could be read.
        cpuFreq()?.let { freqs ->
            put("cpuFreq", JsonArray(freqs.map { JsonPrimitive(it) }))
        }
    }

    /** Each core's current clock in MHz, ordered by core, or `null` when the
     * sysfs files are unavailable. */
    private fun cpuFreq(): List<Int>? {
        // Sorting by the number after `cpu` keeps cores in numeric order, so cpu10 comes after
        // cpu2, not between cpu1 and cpu2. A null listing ends with null at once.
        val cpuDirs = File("/sys/devices/system/cpu")
            .listFiles { file -> CPU_DIR.matches(file.name) }
            ?.sortedBy { it.name.removePrefix("cpu").toInt() }
            ?: return null
        // A core whose file cannot be read or parsed is dropped, so after a gap the list positions
        // no longer match the core numbers.
        val freqs = cpuDirs.mapNotNull { cpu ->
            runCatching {
                SystemStatsSpec.mhz(File(cpu, "cpufreq/scaling_cur_freq").readText())
            }.getOrNull()
        }
        // An empty list becomes null so the caller omits the key.
        return freqs.ifEmpty { null }
    }

    private companion object {
        /**
         * Only matches `cpu` followed by digits, which skips sibling entries such as `cpufreq` or
         * `cpuidle`.
         */
        val CPU_DIR = Regex("cpu[0-9]+")
    }
}
