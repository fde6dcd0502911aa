package app.deft.webview

/**
 * In-memory ring buffers of Preview findings, one per slug, keeping at most
 * [MAX_SLUGS] slugs with least-recently-used eviction.
 */
object MyAppDebugLog {
    const val MAX_SLUGS = 8
    private val lock = Any()
    private val buckets = object :
        LinkedHashMap<String, WebViewFindingRing>(MAX_SLUGS, 0.75f, true) {
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<String, WebViewFindingRing>?,
        ) = size > MAX_SLUGS
    }

    /** Stores a copy of [finding] under the normalized slug; blank slugs are ignored. */
    fun append(slug: String, finding: WebViewFinding) {
        val s = slug.trim().lowercase()
        if (s.isEmpty()) return
        val f = WebViewFindings.finding(
            finding.level, finding.kind, finding.text,
            finding.source, finding.line,
        )
        // Access-ordered reads also reorder the map, so reads need the lock as well.
        synchronized(lock) {
            buckets.getOrPut(s) { WebViewFindingRing() }.offer(f)
        }
    }

    /** Short error/warning count for the slug. Null = nothing to report. */
    fun hint(slug: String?): String? {
        if (slug.isNullOrBlank()) return null
        // The slug is normalized inside snapshot, so " Foo" and "foo" share one bucket; this read
        // also refreshes its LRU position.
        val findings = snapshot(slug)
        val e = findings.count { it.level == "ERROR" }
        val w = findings.count { it.level == "WARN" }
        if (e == 0 && w == 0) return null
        return "Preview debug: $e errors, $w warnings (apps.debug)."
    }

    /** Drops the slug's buffer. */
    fun clear(slug: String) {
        val s = slug.trim().lowercase()
        if (s.isEmpty()) return
        synchronized(lock) { buckets.remove(s) }
    }

    fun dump(slug: String): String {
        val s = slug.trim().lowercase()
        val (findings, dropped) = synchronized(lock) {
            // An unknown slug reports no findings and nothing dropped.
            buckets[s]?.snapshot() ?: Pair(emptyList(), false)
        }
        return WebViewFindings.format(
            slug, findings, overflow = dropped,
            emptyHint = "no Preview errors yet (open with Preview first; in-memory until process death)",
        )
    }

    /** Copy of the slug's findings, empty when none are stored. */
    internal fun snapshot(slug: String): List<WebViewFinding> {
        val s = slug.trim().lowercase()
        return synchronized(lock) {
            buckets[s]?.snapshot()?.first
        } ?: emptyList()
    }

    internal fun resetForTests() {
        synchronized(lock) { buckets.clear() }
    }
}
