package app.deft.bridge

/**
 * The native device-media capture list as a pure Kotlin spec — query parsing, thumb-size and id parsing,
 * and the per-kind projection — testable without a device.
 */
object MediaSpec {
    /** The three collection kinds; one MediaStore collection each. */
    val KINDS = setOf("images", "video", "audio")

    /** Default page size. */
    const val DEFAULT_LIMIT = 100

    /** Hard per-page ceiling. */
    const val MAX_LIMIT = 500

    /** Default bitmap edge for a thumbnail. */
    const val DEFAULT_THUMB = 256

    /** Inclusive bounds for a requested `thumb` edge. */
    const val MIN_THUMB = 64
    const val MAX_THUMB = 512

    /** Per-read ceiling for the `content://` byte stream: 7 MiB. */
    const val MAX_READ_BYTES = 7 * 1024 * 1024

    // The bridge-boundary column vocabulary, one constant per item.
    const val ID = "_id"
    const val NAME = "_display_name"
    const val MIME = "mime_type"
    const val SIZE = "_size"
    const val DATE_ADDED = "date_added"
    const val WIDTH = "width"
    const val HEIGHT = "height"
    const val DATE_TAKEN = "datetaken"
    const val BUCKET = "bucket_display_name"
    /**
     * Shared by the video and audio projections.
     */
    const val DURATION = "duration"
    const val ALBUM = "album"

    /** A validated list query, already range-checked. */
    data class Query(val kind: String, val sinceMs: Long?, val limit: Int, val offset: Int)

    /**
     * Validate the raw list parameters into a [Query], or null when ANY is present-but-malformed
     * (unknown kind, negative cursor, out-of-range page size). Absent `since`/`limit`/`offset` take the
     * permissive defaults (all items, first [DEFAULT_LIMIT], offset 0).
     */
    fun parseQuery(kind: String?, since: String?, limit: String?, offset: String?): Query? {
        /**
         * Unlike the other parameters, kind is required.
         */
        if (kind == null || kind !in KINDS) return null
        /**
         * The `return null` inside `let` returns from parseQuery itself. A present but bad value
         * such as "", "-5" or "abc" rejects the whole query instead of falling back to the
         * default.
         */
        val sinceMs = since?.let { it.toLongOrNull()?.takeIf { ms -> ms >= 0 } ?: return null }
        /**
         * "0" and "501" are rejected. The outer default applies only when limit is absent.
         */
        val lim = limit?.let { it.toIntOrNull()?.takeIf { n -> n in 1..MAX_LIMIT } ?: return null }
            ?: DEFAULT_LIMIT
        /**
         * An offset of zero is allowed, and there is no upper bound beyond the Int range.
         */
        val off = offset?.let { it.toIntOrNull()?.takeIf { n -> n >= 0 } ?: return null }
            ?: 0
        return Query(kind, sinceMs, lim, off)
    }

    /**
     * Validate the optional `thumb` bitmap edge into a pixel size, or null when present-but-malformed
     * (a non-integer or outside [[MIN_THUMB], [MAX_THUMB]]). Absent `thumb` takes [DEFAULT_THUMB].
     */
    fun parseThumbSize(raw: String?): Int? =
        raw?.toIntOrNull()?.takeIf { it in MIN_THUMB..MAX_THUMB } ?: if (raw == null) DEFAULT_THUMB else null

    /**
     * Validate a MediaStore id: a positive integer; zero, negative, or non-numeric → null.
     */
    fun parseId(raw: String?): Long? = raw?.toLongOrNull()?.takeIf { it > 0 }

    /**
     * The MediaStore columns projected per [kind] — `width`/`height` and the bucket/date-taken columns for
     * images and video, `duration` for video and audio, `album` for audio. Order is fixed.
     */
    fun columns(kind: String): List<String> = when (kind) {
        "images" -> listOf(
            ID, NAME, MIME, SIZE, DATE_ADDED, WIDTH, HEIGHT, DATE_TAKEN, BUCKET,
        )
        "video" -> listOf(
            ID, NAME, MIME, SIZE, DATE_ADDED, WIDTH, HEIGHT, DATE_TAKEN, BUCKET, DURATION,
        )
        else -> listOf(ID, NAME, MIME, SIZE, DATE_ADDED, DURATION, ALBUM)
    }
}
