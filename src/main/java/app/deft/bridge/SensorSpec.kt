package app.deft.bridge

import android.hardware.Sensor
import kotlin.math.roundToInt

/**
 * The sensor bridge's rules: which sensor names a web page may open, at
 * what rate, and a throttle so the host never emits faster than one event
 * per rate tick no matter how fast the hardware hands samples over.
 *
 * Rates are clamped, never refused; only a name the bridge does not
 * recognise, or a rate that is not a finite number, is refused.
 */
object SensorSpec {
    /**
     * Sensor names a web app can request, mapped to the Sensor.TYPE_*
     * constants the hardware is read with.
     */
    val types: Map<String, Int> = mapOf(
        "stepCounter" to Sensor.TYPE_STEP_COUNTER,
        "stepDetector" to Sensor.TYPE_STEP_DETECTOR,
        "light" to Sensor.TYPE_LIGHT,
        "pressure" to Sensor.TYPE_PRESSURE,
        "proximity" to Sensor.TYPE_PROXIMITY,
        "magnetometer" to Sensor.TYPE_MAGNETIC_FIELD,
        "humidity" to Sensor.TYPE_RELATIVE_HUMIDITY,
        "ambientTemperature" to Sensor.TYPE_AMBIENT_TEMPERATURE,
        "accelerometer" to Sensor.TYPE_ACCELEROMETER,
        "gravity" to Sensor.TYPE_GRAVITY,
        "linearAcceleration" to Sensor.TYPE_LINEAR_ACCELERATION,
        "rotationVector" to Sensor.TYPE_ROTATION_VECTOR,
    )

    const val DEFAULT_RATE_HZ = 5
    /**
     * A minimum of at least 1 keeps intervalNs from dividing by zero: 1 Hz gives 1_000_000_000 ns,
     * 50 Hz gives 20_000_000 ns.
     */
    const val MIN_RATE_HZ = 1
    const val MAX_RATE_HZ = 50

    /** How many sensors one page may hold open at once. */
    const val MAX_SUBSCRIPTIONS = 4

    /**
     * A requested rate, in hertz: any number is clamped to the allowed
     * range and rounded to whole hertz; an absent rate falls back to the
     * default. Null when the string is not a finite number.
     */
    fun rateHz(raw: String?): Int? {
        if (raw == null) return DEFAULT_RATE_HZ
        // A non-numeric string is refused, not defaulted; "0.4" parses and clamps up to 1, "72.6"
        // down to 50, "7.5" rounds to 8.
        val rate = raw.toDoubleOrNull() ?: return null
        // Needed: NaN passes coerceIn unchanged and roundToInt throws on it, while infinity would
        // clamp quietly to 50 instead of being refused.
        if (rate.isInfinite() || rate.isNaN()) return null
        return rate.coerceIn(MIN_RATE_HZ.toDouble(), MAX_RATE_HZ.toDouble()).roundToInt()
    }

    /** A resolved subscription: what was named, and the stream it runs at. */
    data class Plan(val name: String, val type: Int, val rateHz: Int)

    /**
     * Resolves a (name, rate) request into the sensor and stream it
     * means, or null when the name is unknown or the rate is invalid.
     */
    fun parse(name: String?, rate: String?): Plan? =
        name?.let { sensorName ->
            types[sensorName]?.let { type ->
                rateHz(rate)?.let { Plan(sensorName, type, it) }
            }
        }

    /** The stream's rate as nanoseconds between samples. */
    fun intervalNs(rateHz: Int): Long = 1_000_000_000L / rateHz

    /** The two step sensors additionally need the activity-recognition grant. */
    fun needsActivityRecognition(type: Int): Boolean =
        type == Sensor.TYPE_STEP_COUNTER || type == Sensor.TYPE_STEP_DETECTOR

    /**
     * A per-stream clamp to the requested rate: events are checked
     * against elapsed time before anything crosses the WebView, and at
     * most one deferred event waits per window.
     */
    class Throttle(private val intervalNs: Long) {
        private var lastNs: Long? = null
        private var pending = false

        /**
         * Decides one arriving event: emit it now, hold it because an
         * event already waits, or defer it for [Decision.Defer.delayNs]
         * until the current window ends.
         */
        fun offer(timestampNs: Long): Decision =
            when {
                // While an edge waits, every further event is dropped, so at most one Defer is
                // outstanding until flush.
                pending -> Decision.Hold
                // The very first event always emits; lastNs records the event's own timestamp.
                lastNs == null || timestampNs - lastNs!! >= intervalNs -> {
                    lastNs = timestampNs
                    Decision.Emit
                }
                else -> {
                    // One edge republished per window, never a train.
                    pending = true
                    // The delay is the rest of the window: at 5 Hz (200_000_000 ns) with the last
                    // emit at 0, an event at 50_000_000 gives Defer(150_000_000).
                    Decision.Defer(intervalNs - (timestampNs - lastNs!!))
                }
            }

        /**
         * Flushes the pending edge: true when there was one to emit,
         * which consumes the window it fills.
         */
        fun flush(): Boolean {
            // With nothing pending, flush changes no state.
            if (!pending) return false
            pending = false
            // Moves one interval on from the last emit, not to the flush time: last emit at 0 at 5
            // Hz means the edge counts as 200_000_000, so an event at 250_000_000 is deferred
            // again.
            lastNs = (lastNs ?: 0L) + intervalNs
            return true
        }

        /** What to do with one arriving event. */
        sealed interface Decision {
            /** The window is open: pass the event through now. */
            data object Emit : Decision

            /** Within the window: one edge waits, scheduled this late. */
            data class Defer(val delayNs: Long) : Decision

            /** An edge already waits: this event is dropped. */
            data object Hold : Decision
        }
    }
}
