package app.deft.bridge

/**
 * Pure-value conversions for system stats readings.
 */
object SystemStatsSpec {
  /** Minimum gap, in milliseconds, between two readings. */
  const val MIN_GAP_MS: Long = 1000

  /** Android THERMAL_STATUS_* constant → the fixed state name. */
  fun thermalName(status: Int): String = when (status) {
    // 0..6 map to fixed names. Any other int, including negatives, reports "unknown".
    0 -> "none"      // THERMAL_STATUS_NONE
    1 -> "light"     // LIGHT
    2 -> "moderate"  // MODERATE
    3 -> "severe"    // SEVERE
    4 -> "critical"  // CRITICAL
    5 -> "emergency" // EMERGENCY
    6 -> "shutdown"  // SHUTDOWN
    else -> "unknown"
  }

  /** level/scale → 0-100 or null when either is missing/invalid (a negative
   *  level or a non-positive scale). */
  fun percent(level: Int, scale: Int): Int? =
    if (level >= 0 && scale > 0) (level * 100L / scale).toInt().coerceIn(0, 100) else null

  /** cpuinfo_cur_freq text (kHz) → MHz, or null when absent/unparsable/negative. */
  fun mhz(kHzText: String?): Int? =
    kHzText?.trim()?.toLongOrNull()?.takeIf { it >= 0 }?.let { (it / 1000).toInt() }

  /** Current in µA → mA, or null for the "no figure" sentinel
   *  (Long.MIN_VALUE). */
  fun milliAmps(microAmps: Long): Int? =
    if (microAmps == Long.MIN_VALUE) null else (microAmps / 1000).toInt()
}
