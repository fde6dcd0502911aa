package app.deft.bridge

import kotlin.math.floor
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

/**
 * Pure shaping & policy for notification-listener actions, so "what does the
 * agent see" and "when do we wake it" stay unit-testable off-device. No
 * android.* APIs: live notifications are flattened into [Raw] before they
 * reach this code.
 *
 *  - queriable: `key` to reference, app + title/body/time, `redacted` so it can
 *    flag that it saw only the public version (never a hidden value), and
 *    `actions` (an index list, not Android's parcelable refs) so it can reason
 *    about actions and tap them by index.
 *  - removal payloads carry `key` (+ a reason when it carries signal).
 */
object NotificationsSpec {

    /** Agent-facing value caps. */
    const val LABEL_MAX = 200
    const val TEXT_MAX = 1000
    const val KEY_MAX = 1024
    const val REPLY_MAX = 1000

    /** Event names. */
    const val EVENT_POSTED = "notifications.posted"
    const val EVENT_REMOVED = "notifications.removed"

    /** Listener group name. */
    const val GROUP = "notif-listener"

    /**
     * Android's `visibility` vocabulary (Int). The wire-facing truth is the
     * derived [Redaction]. We never forward these integers — only the boolean
     * redacted flag.
     */
    const val VISIBILITY_SECRET = -1
    const val VISIBILITY_PRIVATE = 0
    const val VISIBILITY_PUBLIC = 1

    /** A notification is forwarded when it has a package and is not our own. */
    fun forwardable(pkg: String, ownPackage: String): Boolean =
        pkg.isNotEmpty() && pkg != ownPackage

    /**
     * The effective visibility the OS itself would apply: a channel lock-screen
     * visibility, when present, only ever *further restricts* the notification.
     * [NO_OVERRIDE] means the channel sets no lock-screen visibility.
     */
    fun effectiveVisibility(visibility: Int, channelLockscreen: Int): Int =
        if (channelLockscreen == NO_OVERRIDE) visibility else minOf(visibility, channelLockscreen)

    /** Sentinel: no channel-level override exists. */
    const val NO_OVERRIDE = -1000

    /** The raw content a StatusBarNotification carries, before any redaction. */
    data class Raw(
        val key: String,
        val pkg: String,
        val appLabel: String?,
        val title: String?,
        val text: String?,
        val subText: String?,
        val time: Long,
        val category: String?,
        val ongoing: Boolean,
        val visibility: Int,
        val channelLockscreen: Int = NO_OVERRIDE,
        val publicTitle: String? = null,         // the app's own pre-redacted version
        val publicText: String? = null,
        val hasPublicVersion: Boolean = false,
        val actions: List<Action> = emptyList(),
    )

    /**
     * Lock-state snapshot. Unlocked ⇒ no redaction.
     */
    data class Privacy(
        val locked: Boolean,
        val hideSensitiveOnLockScreen: Boolean,
    ) {
        companion object {
            /** Unlocked ⇒ never redact. */
            val UNLOCKED = Privacy(locked = false, hideSensitiveOnLockScreen = false)
        }
    }

    /** One notification action. */
    data class Action(
        val title: String?,
        val reply: Boolean,       // accepts a text reply
    )

    sealed class Parsed<out T> {
        data class Ok<T>(val value: T) : Parsed<T>()
        data class Bad(val message: String) : Parsed<Nothing>()
    }

    // ── redaction ───────────────────────────────────────────────────────────────

    /**
     * Three-tier redaction from OS-truth.
     *   effectiveVisibility <= SECRET                                 → Hidden (app says never show)
     *   locked && hideSensitiveOnLockScreen && effectiveVisibility==PRIVATE
     *       && hasPublicVersion                                       → PublicVersion
     *   locked && hideSensitiveOnLockScreen && effectiveVisibility==PRIVATE
     *       && !hasPublicVersion                                      → Hidden (key-only)
     *   PUBLIC, or PRIVATE while not locked-with-the-setting          → None
     *
     * SECRET overrides everything; hideSensitive changes only PRIVATE, never
     * SECRET; the channel visibility further restricts via effectiveVisibility.
     */
    fun redaction(raw: Raw, privacy: Privacy): Redaction {
        val v = effectiveVisibility(raw.visibility, raw.channelLockscreen)
        // The effective value is a min, so a SECRET channel lock-screen setting hides even a
        // PUBLIC notification: min(1, -1) = -1 gives HIDDEN.
        if (v <= VISIBILITY_SECRET) return Redaction.HIDDEN
        val locked = privacy.locked
        val hideSensitive = privacy.hideSensitiveOnLockScreen
        // PUBLIC is never redacted here. It reaches NONE even when locked with the setting on.
        if (locked && hideSensitive && v == VISIBILITY_PRIVATE) {
            return if (raw.hasPublicVersion) Redaction.PUBLIC_VERSION else Redaction.HIDDEN
        }
        return Redaction.NONE
    }

    /**
     * Build the agent-facing shape — the fields worth reasoning about, with the
     * Android envelope flattened away. Raw title/text/subText of a HIDDEN
     * notification are never included; it is marked `redacted: true`. A
     * PUBLIC_VERSION notification's title/text come from the app's own public
     * version.
     */
    fun shape(raw: Raw, privacy: Privacy): JsonObject {
        val red = redaction(raw, privacy)
        val (title, text) = when (red) {
            Redaction.NONE -> raw.title to raw.text
            Redaction.PUBLIC_VERSION -> raw.publicTitle to raw.publicText
            Redaction.HIDDEN -> null to null
        }
        // subText is auxiliary detail. HIDDEN shows nothing; PUBLIC_VERSION prefers
        // the app's content — so subText passes strictly when Redaction == NONE.
        val subText = if (red == Redaction.NONE) cap(raw.subText, LABEL_MAX) else null
        return buildJsonObject {
            put("key", raw.key)
            put("package", raw.pkg)
            // A blank label becomes null through cap, so the package name stands in.
            put("appLabel", cap(raw.appLabel, LABEL_MAX) ?: raw.pkg)
            // Title and text are always present as keys, as explicit null when absent or redacted.
            // subText and category are omitted instead.
            put("title", cap(title, LABEL_MAX)?.let { JsonPrimitive(it) } ?: JsonNull)
            put("text", cap(text, TEXT_MAX)?.let { JsonPrimitive(it) } ?: JsonNull)
            if (subText != null) put("subText", subText)
            put("time", raw.time)
            cap(raw.category, 64)?.let { put("category", it) }
            put("ongoing", raw.ongoing)
            // True for both PUBLIC_VERSION and HIDDEN. The agent cannot tell them apart except by
            // whether title/text are null.
            put("redacted", red != Redaction.NONE)
            put("actions", buildJsonArray {
                // The cap is applied before indexing, so emitted indices stay within the
                // 0..MAX_ACTIONS-1 range that parseReply accepts. Each index is the position in
                // raw.actions.
                raw.actions.take(MAX_ACTIONS).forEachIndexed { i, a ->
                    add(buildJsonObject {
                        put("index", i)
                        put("title", cap(a.title, ACTION_TITLE_MAX)?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("reply", a.reply)
                    })
                }
            })
        }
    }

    const val MAX_ACTIONS = 10
    const val ACTION_TITLE_MAX = 100

    // ── removal reason ──────────────────────────────────────────────────────────

    /**
     * Map a raw StatusBarNotification removal-reason int to a stable string the
     * agent reasons about. Returns null for the codes the agent gains nothing
     * from, so the event payload just omits them — keeping raw magic numbers off
     * the wire.
     */
    fun reasonName(reason: Int): String? = when (reason) {
        1 -> "click"
        2 -> "dismissed"
        3 -> "dismissedAll"
        7, 17 -> "blocked"
        8, 9 -> "app"
        10 -> "listener"
        12 -> "group"
        18 -> "snoozed"
        19 -> "timeout"
        else -> null
    }

    /**
     * Serialise a removal event. The reason is included only when it carries
     * signal.
     */
    fun removedPayload(key: String, reason: Int?): String = buildJsonObject {
        put("key", key)
        // A null reason and an unmapped code both leave the field out. The payload is then just
        // the key.
        reason?.let { reasonName(it) }?.let { put("reason", it) }
    }.toString()

    /**
     * The dedupe "content" for an event payload — the payload minus `time`
     * (always-now, else never deduped).
     */
    fun content(shaped: JsonObject): String =
        JsonObject(shaped.filterKeys { it != "time" }).toString()

    /**
     * Whether a post wakes the live loop: every notification that is not
     * ongoing does.
     */
    fun wakesBackground(ongoing: Boolean): Boolean = !ongoing

    // ── dedupe tracker (re-post the same key) ─────────────────────────────────────

    /**
     * Suppresses a re-post with the same key + same content hash. LRU at
     * [capacity].
     */
    class RecentPosts(private val capacity: Int = 256) {
        // access-ordered LinkedHashMap → LRU via eldest-removal on overflow.
        private val last = object : LinkedHashMap<String, Int>(capacity, 0.75f, true) {
            // This runs after each insert, so the map never holds more than capacity keys. The
            // least recently used key is dropped first.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Int>?) = size > capacity
        }

        /**
         * True when [key] was dispatched with identical [payload] most recently —
         * a redundant re-post the caller suppresses. A different payload records
         * the new hash and returns false.
         */
        fun isRepeat(key: String, payload: String): Boolean {
            val h = payload.hashCode()
            // A lookup in an access-ordered map counts as a use, so even a suppressed repeat moves
            // the key to most-recent and keeps it from eviction.
            val prior = last[key]
            if (prior == h) return true
            last[key] = h
            return false
        }

        /** Drop tracking for [key]. */
        fun forget(key: String) {
            // The next post of this key is then never treated as a repeat.
            last.remove(key)
        }

        fun clear() {
            last.clear()
        }
    }

    // ── periodic audit ───────────────────────────────────────────────────────────

    /**
     * True when the periodic audit is due: never run before or a full interval
     * has elapsed since the last run.
     */
    fun auditDue(lastAt: Long, now: Long): Boolean =
        lastAt == 0L || now - lastAt >= AUDIT_EVERY_MS

    /** One hour. */
    const val AUDIT_EVERY_MS = 60L * 60 * 1000

    // ── key check ───────────────────────────────────────────────────────────────

    fun parseKey(args: JsonObject): Parsed<String> {
        // Numbers, booleans and JSON null fail isString. Arrays and objects fail the cast.
        val key = (args["key"] as? JsonPrimitive).let { if (it != null && it.isString) it.content else return Parsed.Bad("key must be a string") }
        // Length is counted in UTF-16 chars. Unlike cap, the key is neither trimmed nor cut.
        if (key.isEmpty() || key.length > KEY_MAX) return Parsed.Bad("key must be 1 to $KEY_MAX characters")
        return Parsed.Ok(key)
    }

    /** Parse `deft notifications reply { key, actionIndex, text }`. */
    fun parseReply(args: JsonObject): Parsed<Reply> {
        val key = parseKey(args).let { if (it is Parsed.Bad) return it else (it as Parsed.Ok).value }
        val idx = (args["actionIndex"] as? JsonPrimitive).let {
            // Quoted numbers such as "3" are rejected by the isString check. JSON null has no
            // doubleOrNull value, so it is rejected too.
            val n = if (it == null || it.isString) null else it.doubleOrNull
            // NaN fails n != floor(n) and Infinity fails the upper bound, so only whole numbers 0
            // through MAX_ACTIONS - 1 get through. 1.5 and -1 are rejected.
            if (n == null || n != floor(n) || n < 0 || n >= MAX_ACTIONS)
                return Parsed.Bad("actionIndex must be a number from 0 to ${MAX_ACTIONS - 1}")
            n.toInt()
        }
        // A missing or non-string text is rejected before the blank check.
        val text = (args["text"] as? JsonPrimitive).let { if (it != null && it.isString) it.contentOrNull ?: "" else return Parsed.Bad("text must be a string") }
        // Whitespace-only text is rejected, but accepted text is kept untrimmed.
        if (text.isBlank()) return Parsed.Bad("text must not be empty")
        // The limit applies to the untrimmed text, so surrounding spaces count toward TEXT_MAX.
        if (text.length > TEXT_MAX) return Parsed.Bad("text must be at most $TEXT_MAX characters")
        return Parsed.Ok(Reply(key, idx, text))
    }

    data class Reply(val key: String, val actionIndex: Int, val text: String)

    enum class Redaction { NONE, PUBLIC_VERSION, HIDDEN }

    /** Trim and cut to [max] chars without splitting a surrogate pair; blank ⇒ null. */
    fun cap(s: String?, max: Int): String? {
        // Trimming comes first, so padding never counts toward max.
        val t = s?.trim() ?: ""
        if (t.isEmpty()) return null
        if (t.length <= max) return t
        // If the last kept char is a high surrogate its pair partner would be cut off, so stop one
        // earlier. With max = 5 and t[4] a high surrogate, the result is 4 chars, not 5.
        val end = if (Character.isHighSurrogate(t[max - 1])) max - 1 else max
        return t.substring(0, end)
    }
}
