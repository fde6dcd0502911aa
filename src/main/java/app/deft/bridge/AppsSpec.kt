package app.deft.bridge

/**
 * Pure spec for Apps: what an argument must be, checked without Android.
 */
object AppsSpec {

    /** Side length, in pixels, of an app icon answer. */
    const val ICON_PX = 96

    /** Longest span a USAGE_STATS range may cover: 366 days, in milliseconds. */
    const val MAX_USAGE_RANGE_MS = 366L * 24 * 60 * 60 * 1000

    /** What an app package is written as: two or more dot-separated identifiers. */
    private val PACKAGE = Regex("""^[A-Za-z][A-Za-z0-9_]*(\.[A-Za-z][A-Za-z0-9_]*)+$""")

    /** Whether [name] could be an app package: a dotted identifier of at most 255 characters. */
    fun validPackage(name: String?): Boolean =
        name != null && name.length <= 255 && PACKAGE.matches(name)

    /**
     * The `since` and `until` a USAGE_STATS question carries, as milliseconds past the epoch, or null
     * when either is not a number, `since` is negative, `until` is not after `since`, or the span is
     * longer than [MAX_USAGE_RANGE_MS].
     */
    fun usageRange(sinceText: String?, untilText: String?): Pair<Long, Long>? {
        val since = sinceText?.toLongOrNull() ?: return null
        val until = untilText?.toLongOrNull() ?: return null
        // Since since is at least 0 and until is greater, the subtraction below cannot overflow.
        if (since < 0 || until <= since) return null
        // A span of exactly MAX_USAGE_RANGE_MS is accepted; one millisecond more is refused.
        if (until - since > MAX_USAGE_RANGE_MS) return null
        return since to until
    }
}
