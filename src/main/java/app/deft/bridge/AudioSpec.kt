package app.deft.bridge

/**
 * Pure parsing and clamping for the `audio` bridge module.
 *
 * Values are clamped into the device maximum rather than rejected, so a caller asking
 * for more than the stream allows still gets "as loud as possible".
 */
internal object AudioSpec {
    /** Stream types addressable from the bridge, by their bridge name. */
    val STREAMS = setOf("music", "ring", "alarm", "notification", "voiceCall")

    /** Accepted ringer modes. */
    val RINGER_MODES = setOf("normal", "vibrate", "silent")

    /** Accepted output routing targets. */
    val ROUTE_TARGETS = setOf("speaker", "earpiece", "bluetooth", "default")

    /**
     * The `value` of a `setX` call: null when it is missing or not an integer.
     */
    fun parseValue(raw: String?): Int? = raw?.toIntOrNull()

    /**
     * Clamps [value] into `0..max`, so "louder than the device allows" lands on the
     * device maximum instead of erroring.
     */
    fun clamp(value: Int, max: Int): Int = value.coerceIn(0, max)
}
