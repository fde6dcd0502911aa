package app.deft.device

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.io.File

/**
 * Persists the classified (and later probed) tier and gathers the raw
 * [DeviceSignals] from the live system — the impure counterpart to the pure
 * [DeviceTierClassifier]. Interpretation lives in the classifier; this only
 * reads facts and remembers the verdict.
 */
object DeviceTierStore {
    private const val PREFS = "device_tier"
    private const val K_TIER = "tier"
    private const val K_PROBED = "probed"
    private const val K_FRAME_MS = "frame_ms"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The stored tier, stamping the instant estimate on first read so it is
     *  stable across launches on the same install (until the probe refines it). */
    fun tier(context: Context): DeviceTier {
        val p = prefs(context)
        // A missing entry, or one that parse returns null for, falls through and is overwritten
        // with a fresh estimate.
        DeviceTier.parse(p.getString(K_TIER, null))?.let { return it }
        val classified = DeviceTierClassifier.classify(readSignals(context))
        // apply() updates memory at once and writes to disk in the background, so the estimate is
        // returned without waiting.
        p.edit().putString(K_TIER, classified.name).apply()
        return classified
    }

    fun probed(context: Context): Boolean = prefs(context).getBoolean(K_PROBED, false)

    /** Record the on-device probe's measured tier and average frame cost. */
    fun saveProbe(context: Context, tier: DeviceTier, avgFrameMs: Double) {
        prefs(context).edit().putString(K_TIER, tier.name).putBoolean(K_PROBED, true)
            .putFloat(K_FRAME_MS, avgFrameMs.toFloat()).apply()
    }

    /** Forget the measurement, reverting to the instant estimate. */
    fun reset(context: Context) {
        // Clearing also drops the probed flag and frame cost, so the next tier() reclassifies.
        prefs(context).edit().clear().apply()
    }

    /** Snapshot the raw device facts. */
    fun readSignals(context: Context): DeviceSignals {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // Without an ActivityManager the MemoryInfo keeps its defaults, so totalMem reads 0.
        val mem = ActivityManager.MemoryInfo().also { am?.getMemoryInfo(it) }
        return DeviceSignals(
            lowRamDevice = am?.isLowRamDevice ?: false,
            totalRamBytes = mem.totalMem,
            cores = Runtime.getRuntime().availableProcessors(),
            maxFreqKhz = maxCpuFreqKhz(),
            sdkInt = Build.VERSION.SDK_INT,
        )
    }

    /** Peak `cpuinfo_max_freq` across cores, or 0 if unreadable. */
    private fun maxCpuFreqKhz(): Long {
        val cpus = File("/sys/devices/system/cpu")
            .listFiles { f -> f.name.matches(Regex("cpu\\d+")) }
            ?: return 0L
        return cpus.maxOfOrNull { core ->
            val file = File(core, "cpufreq/cpuinfo_max_freq")
            // An unreadable or non-numeric file counts as 0, and an empty core list also yields 0.
            if (file.canRead()) runCatching { file.readText().trim().toLong() }.getOrDefault(0L) else 0L
        } ?: 0L
    }
}
