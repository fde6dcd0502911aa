package app.deft.bridge

/**
 * PIP aspect ratio parsing and clamping.
 *
 * A `width:height` string whose parts are each in 1..10000 is accepted; a
 * null string gives 16:9, and anything else gives null. A ratio wider or
 * taller than 2.39 is clamped to 2.39 rather than rejected, so a caller who
 * asks for 5:1 still gets a window instead of the default ratio.
 */
object PipAspect {
    private const val MAX_RATIO = 2.39
    private const val MAX_PART = 10000
    private val DEFAULT = PipRatio(16, 9)

    fun parse(text: String?): PipRatio? {
        if (text == null) return DEFAULT
        // Extra colons give null, and so do spaces, because toIntOrNull rejects " 16".
        val parts = text.split(":")
        if (parts.size != 2) return null
        val w = parts[0].toIntOrNull()?.takeIf { it in 1..MAX_PART } ?: return null
        val h = parts[1].toIntOrNull()?.takeIf { it in 1..MAX_PART } ?: return null
        return when {
            // Truncation makes the clamp coarse for small parts. 1000:100 becomes 239:100, but 5:1
            // becomes 2:1.
            w.toDouble() / h > MAX_RATIO -> PipRatio((h * MAX_RATIO).toInt(), h)
            h.toDouble() / w > MAX_RATIO -> PipRatio(w, (w * MAX_RATIO).toInt())
            else -> PipRatio(w, h)
        }
    }
}
