package app.deft.bridge

import java.net.URI
import java.util.Base64

/**
 * Android shape of the media-session bridge contract: the `deft.mediaSession` transport actions, the
 * playback-state codes, and the button → action mapping.
 *
 * A pure object with no `android.*` dependency: the state codes and PlaybackState action mask are written
 * as their plain values, so the decisions can be tested on the plain JVM.
 */
object MediaSessionSpec {

    /** Bounded-string cap. */
    const val TEXT_MAX: Int = 256

    /**
     * Largest artwork bitmap edge, in pixels; the default target of [sampleSize].
     */
    const val ARTWORK_MAX_PX: Int = 512

    /**
     * Cap on an artwork image's **compressed** source bytes. The DECODED bitmap is bounded separately by
     * [sampleSize] — the two limits are distinct, and a small compressed size says nothing about decoded
     * size (a compression bomb can declare a huge canvas inside this byte cap). So the bitmap is decoded
     * downsampled, never whole.
     */
    const val ARTWORK_MAX_BYTES: Int = 512 * 1024

    /**
     * Cap on the length of an artwork URL string.
     */
    const val ARTWORK_URL_MAX: Int = 700_000

    /**
     * Anchored at the start and case-insensitive; optional `;param` segments may sit between the
     * subtype and `;base64,`, and the match end marks where the payload begins.
     */
    private val DATA_IMAGE =
        Regex("""^data:image/(png|jpeg|jpg|webp|gif)(;[a-z0-9=.+-]*)*;base64,""", RegexOption.IGNORE_CASE)

    /**
     * How an artwork URL is interpreted: inert image data decoded locally, a same-origin URL, or nothing.
     * The bridge never takes over the load of an arbitrary caller URL.
     */
    sealed interface Artwork {
        /** Inert `data:image/...;base64,` — decoded locally by the app, never network-loaded. */
        class Data(val bytes: ByteArray) : Artwork

        /** Same-origin URL as the app. */
        data class SameOrigin(val url: String) : Artwork

        /** Malformed or wrong-origin — no artwork. */
        data object Rejected : Artwork

        /** Inert data image over the [ARTWORK_MAX_BYTES] bound — reported, not silently dropped. */
        data object TooLarge : Artwork
    }

    /**
     * The `deft.mediaSession` transport action surface. [flag] is this action's `PlaybackState` capability
     * bit; [id] is the wire identifier.
     */
    enum class Action(val id: String, val flag: Long) {
        /**
         * Each flag is a distinct single bit, so the union in playbackActions keeps every declared
         * action.
         */
        PLAY("play", 4L),
        PAUSE("pause", 2L),
        STOP("stop", 1L),
        NEXT("next", 32L),
        PREVIOUS("previous", 16L),
        SEEK_TO("seekto", 256L),
        SEEK_FORWARD("seekforward", 64L),
        SEEK_BACKWARD("seekbackward", 8L),
        ;

        companion object {
            /**
             * Exact, case-sensitive match; an unknown id gives null.
             */
            fun fromId(id: String): Action? = entries.find { it.id == id }
        }
    }

    /**
     * The transport action set for the given [ids], or null when ANY element is not a known action (the
     * whole push is dropped, never partially applied). Order-preserving; duplicates collapse.
     */
    fun actionsFrom(ids: List<String>): Set<Action>? {
        val out = linkedSetOf<Action>()
        // The first unknown id returns null from the whole function. An empty list gives an empty
        // set, not null.
        for (id in ids) out += Action.fromId(id) ?: return null
        return out
    }

    /**
     * The `PlaybackState` action bitmask for [actions] — their union, plus the play/pause toggle bit whenever
     * PLAY or PAUSE is declared, so the system media control can always flip playing↔paused even for a page
     * that declared only one of them.
     */
    fun playbackActions(actions: Set<Action>): Long {
        var mask = actions.fold(0L) { acc, action -> acc or action.flag }
        if (Action.PLAY in actions || Action.PAUSE in actions) {
            // The toggle bit is added for either of PLAY or PAUSE, so the control works when only
            // one was declared.
            mask = mask or 0x200L
        }
        return mask
    }

    /**
     * The subset of actions rendered as notification BUTTONS: PREVIOUS when declared, then at most ONE
     * play/pause entry, then NEXT when declared. Order prev → toggle → next.
     *
     * When [state] is PLAYING and PAUSE is declared, the entry is PAUSE; when not playing and PLAY is
     * declared, it is PLAY. Otherwise PAUSE if declared, else PLAY if declared, else no toggle button.
     */
    fun notificationButtons(actions: Set<Action>, state: State): List<Action> {
        val buttons = mutableListOf<Action>()
        if (Action.PREVIOUS in actions) buttons += Action.PREVIOUS
        // Branch order matters: the state-matching entry wins, then PAUSE is preferred over PLAY.
        val toggle: Action? = when {
            state == State.PLAYING && Action.PAUSE in actions -> Action.PAUSE
            state != State.PLAYING && Action.PLAY in actions -> Action.PLAY
            Action.PAUSE in actions -> Action.PAUSE
            Action.PLAY in actions -> Action.PLAY
            else -> null
        }
        toggle?.let { buttons += it }
        if (Action.NEXT in actions) buttons += Action.NEXT
        return buttons
    }

    /**
     * The web event string for a native session [action]. For SEEK_TO with a [seekMs] position, the position
     * is sent as fractional `seekTime` seconds (ms / 1000.0, clamped at zero). With no position it degrades to
     * the bare action. Non-seekto actions ignore [seekMs].
     */
    fun actionEvent(action: Action, seekMs: Long? = null): String =
        if (seekMs != null && action == Action.SEEK_TO) {
            """{"action":"${action.id}","seekTime":${seekMs.coerceAtLeast(0) / 1000.0}}"""
        } else {
            """{"action":"${action.id}"}"""
        }

    /**
     * A whole-number position from a decimal string, truncated. Null for anything that is not a non-negative
     * number no greater than half the `Long` range.
     */
    fun millis(text: String?): Long? {
        // Input is trimmed first; blank or non-numeric text gives null.
        val ms = text?.trim()?.toDoubleOrNull() ?: return null
        // NaN fails both comparisons, so it needs its own check; infinity fails the upper bound.
        if (ms.isNaN() || ms < 0 || ms > (Long.MAX_VALUE / 2).toDouble()) return null
        // Truncation of a non-negative value drops the fraction: "12.9" gives 12.
        return ms.toLong() // truncates
    }

    /**
     * A playback rate from a positive-number string, or null when outside (0, [RATE_MAX]].
     */
    fun rate(text: String?): Float? {
        val v = text?.trim()?.toFloatOrNull() ?: return null
        // Zero, negatives and NaN fail `v > 0f`; "16" passes and "16.5" does not.
        return if (v > 0f && v <= 16f) v else null
    }

    private const val RATE_MAX = 16f

    /**
     * Validate an artwork [url] against the WebView origin [appOrigin]: inert `data:image/...;base64,` decodes
     * locally; anything else must parse as an absolute, hierarchical https URI without user info whose host
     * and port match [appOrigin] (port-aware, default 443) and whose path is non-empty and free of `..`.
     */
    fun artwork(url: String, appOrigin: String): Artwork {
        val trimmed = url.trim()
        // Only a "data:" prefix is decoded locally.
        if (trimmed.startsWith("data:", ignoreCase = true)) {
            // A data URL that is not one of the listed image types or lacks `;base64,` is
            // rejected, not fetched.
            val head = DATA_IMAGE.find(trimmed) ?: return Artwork.Rejected
            val body = trimmed.substring(head.range.last + 1)
            // Cheap bound from the ENCODED length: 4 Base64 chars → ≤ 3 bytes, checked before decoding.
            if (body.length / 4L * 3 > ARTWORK_MAX_BYTES + 3) return Artwork.TooLarge
            // The MIME decoder tolerates line breaks and skips characters outside the alphabet. It
            // throws on bad padding, and that becomes Rejected here.
            val decoded = runCatching { Base64.getMimeDecoder().decode(body) }.getOrNull()
                ?: return Artwork.Rejected // malformed base64
            if (decoded.isEmpty()) return Artwork.Rejected // zero-byte image is not an image
            // Exact bound on the decoded size, since the estimate above only screens out clearly
            // oversized bodies.
            if (decoded.size > ARTWORK_MAX_BYTES) return Artwork.TooLarge
            return Artwork.Data(decoded)
        }
        // A URISyntaxException from either parse becomes Rejected.
        val candidate = runCatching { URI(trimmed) }.getOrNull() ?: return Artwork.Rejected
        val app = runCatching { URI(appOrigin) }.getOrNull() ?: return Artwork.Rejected
        // Relative references and opaque forms such as `mailto:x` are refused. After this check
        // the candidate scheme is non-null.
        if (!candidate.isAbsolute || candidate.isOpaque) return Artwork.Rejected
        if (!candidate.scheme.equals("https", ignoreCase = true) ||
            !app.scheme.equals("https", ignoreCase = true)
        ) return Artwork.Rejected
        if (candidate.rawUserInfo != null) return Artwork.Rejected // userinfo = credential/origin confusion
        // Host is null when the authority is not server-based, for example a hostname with an
        // underscore.
        val host = candidate.host ?: return Artwork.Rejected
        if (!host.equals(app.host, ignoreCase = true)) return Artwork.Rejected
        // Port-aware same-origin, with the https default of 443.
        if (port(candidate) != port(app)) return Artwork.Rejected
        // Refuse dot segments so URL normalization cannot reinterpret the path.
        val path = candidate.rawPath
        if (path.isNullOrEmpty() || ".." in path) return Artwork.Rejected
        // The fragment is dropped, and non-ASCII characters come out percent-encoded.
        return Artwork.SameOrigin(candidate.toASCIIString().substringBefore('#'))
    }

    private fun port(uri: URI): Int = if (uri.port != -1) uri.port else 443

    /**
     * Decoder SAMPLE size (a power of two, e.g. BitmapFactory's `inSampleSize`) that shrinks a [width]×[height]
     * image to fit [max] per side — the decision that actually bounds what gets allocated, as distinct from the
     * compressed [ARTWORK_MAX_BYTES] cap. Doubles until both sides fit.
     */
    fun sampleSize(width: Int, height: Int, max: Int = ARTWORK_MAX_PX): Int {
        var size = 1
        // Integer division: at max 512, a 2000×1500 image gives 4 (500×375). An edge of 1025 fits
        // at 2 (512), but 1027 needs 4.
        while (width / size > max || height / size > max) size *= 2
        return size
    }

    /** The transport playback state with its wire id and `PlaybackState` code. */
    enum class State(val id: String, val code: Int) {
        /**
         * Codes are the plain `PlaybackState` state values.
         */
        PLAYING("playing", 3),
        PAUSED("paused", 2),
        STOPPED("stopped", 1),
        NONE("none", 0),
        ;

        companion object {
            /**
             * Exact, case-sensitive match; an unknown id gives null.
             */
            fun fromId(id: String): State? = entries.find { it.id == id }
        }
    }
}
