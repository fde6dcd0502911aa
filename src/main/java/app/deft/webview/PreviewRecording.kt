package app.deft.webview

import app.deft.bridge.BridgeTap
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * What an app did over the bridge this session, together with its console
 * errors and warnings. A header line per kind plus one atom per call or
 * subscription and compact values per event; repeated calls/results for the
 * same method collapse to one item with a ×N multiplier.
 * Bounded: at most [MAX_TEXT] chars per block, console failures included.
 * All callbacks and [format] share one lock.
 */
class PreviewRecording : BridgeTap {
    /**
     * Every map and counter below is guarded by this lock; readers and writers must both hold it.
     */
    private val lock = Any()
    private val calls = mutableMapOf<String, Int>()
    /**
     * Calls still waiting for their result. The key uses the same 64-char cut as result(), so the
     * pair always matches.
     */
    private val pending = HashMap<String, Int>()
    private val subs = mutableMapOf<String, Int>()
    private val events = mutableMapOf<String, EventStats>()
    private val console = mutableListOf<String>()
    private var errors = 0
    private var warnings = 0

    override fun call(method: String) {
        synchronized(lock) {
            bump(pending, method.take(64))
        }
    }

    override fun result(method: String, ok: Boolean, code: String?) {
        val m = method.take(64)
        synchronized(lock) {
            // A result decrements its pending count and removes the entry at zero. A result with
            // no pending call is still counted.
            pending[m]?.let { if (it <= 1) pending.remove(m) else pending[m] = it - 1 }
            // Outcome and code are part of the key, so "m ok" and "m error E" collapse separately.
            bump(calls, if (ok) "$m ok" else "$m error ${(code ?: "").take(32)}")
        }
    }

    override fun subscribe(event: String) {
        synchronized(lock) {
            bump(subs, event.take(64))
        }
    }

    override fun event(event: String, payloadJson: String) {
        // The payload is parsed before taking the lock, so JSON work never blocks other callbacks.
        val values = numericValues(payloadJson)
        synchronized(lock) {
            val key = event.take(64)
            val stats = events[key] ?: run {
                // This returns from event() itself. Once MAX_KEYS names exist, events for new
                // names are dropped whole, while known names keep counting.
                if (events.size >= MAX_KEYS) return
                EventStats().also { events[key] = it }
            }
            stats.count += 1
            values?.forEachIndexed { i, v ->
                if (i >= MAX_INDEXES) return@forEachIndexed
                // Slots are padded up to index i. A slot that only ever saw null keeps min > max
                // and is skipped by format().
                while (stats.indexes.size <= i) stats.indexes.add(IndexStats())
                if (v != null) stats.indexes[i].add(v)
            }
        }
    }

    /** Console line (level "ERROR"/"WARN", text). Only ERROR/WARN reach findings. */
    fun console(level: String, text: String) {
        synchronized(lock) {
            when (level) {
                "ERROR" -> errors++
                "WARN" -> warnings++
                else -> return
            }
            // Counters keep growing past MAX_CONSOLE; only the stored lines are capped.
            if (console.size < MAX_CONSOLE) {
                console.add("$level ${WebViewFindings.clip(text).take(200)}")
            }
        }
    }

    /** The findings block, capped at [MAX_TEXT] chars. */
    fun format(): String = synchronized(lock) {
        val out = StringBuilder()
        out.append("bridge calls: ").append(
            (
                calls.map { (j, n) -> if (n > 1) "$j ×$n" else j } +
                    pending.map { (j, n) -> if (n > 1) "$j pending ×$n" else "$j pending" }
                ).ifEmpty { listOf("none") }.joinToString(", ")
        )
        out.append("\nsubscriptions: ").append(
            if (subs.isEmpty()) {
                "none"
            } else {
                subs.entries.joinToString(", ") { (i, n) ->
                    if (n > 1) "$i ×$n" else i
                }
            }
        )
        out.append("\nevents: ")
        if (events.isEmpty()) out.append("none")
        out.append(
            events.entries.joinToString("; ") { (name, s) ->
                val idx = s.indexes.mapIndexedNotNull { i, x ->
                    if (x.min > x.max) return@mapIndexedNotNull null
                    val distinct = x.distinct
                    if (distinct != null) {
                        "[$i] {${distinct.joinToString(",") { num(it) }}}"
                    } else {
                        "[$i] ${num(x.min)}..${num(x.max)}"
                    }
                }
                "$name ×${s.count}" + if (idx.isEmpty()) "" else " values ${idx.joinToString(" ")}"
            }
        )
        out.append("\nconsole: ")
        if (errors == 0 && warnings == 0) {
            out.append("no errors or warnings")
        } else {
            out.append("$errors errors, $warnings warnings")
            for (line in console) out.append('\n').append(line)
            // For example, 15 errors and 2 warnings with 12 stored lines gives "+5 more".
            val more = (errors + warnings) - console.size
            if (more > 0) out.append("\n… +$more more (apps.debug)")
        }

        var text = out.toString()
        // Taking MAX_TEXT - 1 chars and adding the ellipsis keeps the result at exactly MAX_TEXT
        // chars.
        if (text.length > MAX_TEXT) text = text.take(MAX_TEXT - 1) + "…"
        text
    }

    private fun bump(map: MutableMap<String, Int>, key: String) {
        val cur = map[key]
        // When the map is full, new keys are dropped but existing keys still count. Each map has
        // its own cap.
        if (cur == null && map.size >= MAX_KEYS) return
        map[key] = (cur ?: 0) + 1
    }

    private class EventStats {
        var count = 0
        val indexes = mutableListOf<IndexStats>()
    }

    private class IndexStats {
        /**
         * The infinite start values make min > max until the first add, which marks an empty slot.
         */
        var min = Double.POSITIVE_INFINITY
        var max = Double.NEGATIVE_INFINITY

        // Distinct values until more than MAX_DISTINCT are seen (then null + range only).
        var distinct: MutableSet<Double>? = mutableSetOf()
        fun add(v: Double) {
            if (v < min) min = v
            if (v > max) max = v
            val d = distinct ?: return
            d.add(v)
            // Dropping the set is permanent. The ninth distinct value switches the slot to a
            // min..max range.
            if (d.size > MAX_DISTINCT) distinct = null
        }
    }

    companion object {
        const val MAX_TEXT = 4096 // hard ceiling of a formatted block

        private const val MAX_CONSOLE = 12

        private const val MAX_KEYS = 40

        private const val MAX_INDEXES = 8

        private const val MAX_DISTINCT = 8

        private val json = Json { ignoreUnknownKeys = true }

        /**
         * The `values` series of a payload, with null for string, non-numeric
         * or non-finite samples. Null when there is no such series.
         */
        internal fun numericValues(payloadJson: String): List<Double?>? {
            // Payloads without a `values` key are skipped with no parse.
            if (!payloadJson.contains("\"values\"")) return null
            // Malformed JSON and non-object roots both give null.
            val obj = runCatching {
                json.parseToJsonElement(payloadJson)
            }.getOrNull() as? JsonObject ?: return null
            val arr = obj["values"] as? JsonArray ?: return null
            // For example, [1, "2", null, true] gives [1.0, null, null, null]. Positions are kept
            // so indexes stay aligned.
            return arr.map { (it as? JsonPrimitive)?.takeUnless { p -> p.isString }?.doubleOrNull?.takeIf { d -> d.isFinite() } }
        }

        /** A finding value as a short reading: integral → `3`, else `1.25`. */
        internal fun num(v: Double): String = when {
            // Below 1e15 a whole double converts to Long exactly. So 3.0 gives "3", 1.25 gives
            // "1.250" trimmed to "1.25", and -0.0001 gives "-0.000", which trims to "-0" and
            // becomes "0".
            v == kotlin.math.round(v) && kotlin.math.abs(v) < 1e15 -> v.toLong().toString()
            else -> String.format(Locale.ROOT, "%.3f", v).trimEnd('0').trimEnd('.').let { if (it == "-0") "0" else it }
        }
    }
}
