package app.deft.bridge

/**
 * Validation and resolution rules for the Speech bridge.
 */
object SpeechSpec {

    /** A BCP-47 language tag — letters, then `-`-separated subtags of letters/digits ("en-US"). */
    private val LANG_TAG = Regex("[A-Za-z]{2,8}(-[A-Za-z0-9]{1,8})*")

    /**
     * `null` → [default]; a finite float is clamped into [MIN_RATE]–[MAX_RATE]; anything else
     * (blank, unparsable, infinite or NaN) is rejected with `null`.
     */
    fun rateOrPitch(raw: String?, default: Float = 1f): Float? {
        // A missing value means "use the default", and the default is returned as given, without
        // clamping.
        if (raw == null) return default
        // toFloatOrNull also parses "NaN" and "Infinity", so the finite check is what rejects
        // them.
        val value = raw.toFloatOrNull()?.takeIf { it.isFinite() } ?: return null
        // Out-of-range values are clamped rather than rejected: "10" gives 4.0 and "0.1" gives
        // 0.25.
        return value.coerceIn(MIN_RATE, MAX_RATE)
    }

    /** Whether [tag] is a BCP-47 language tag the synthesis control accepts. */
    fun isLangTag(tag: String): Boolean =
        tag.length <= 35 && LANG_TAG.matches(tag)

    /**
     * The alternatives to offer beyond the best transcript: all but the first, non-blank, capped
     * at [MAX_ALTERNATIVES].
     */
    fun alternatives(candidates: List<String>?): List<String> {
        if (candidates == null) return emptyList()
        // Dropping before filtering removes the best transcript even when it is blank, and the cap
        // counts only non-blank entries.
        return candidates.drop(1).filter { it.isNotBlank() }.take(MAX_ALTERNATIVES)
    }

    /**
     * [caller] is the origin being spoken for; [inFlightOwners] is who owns each utterance
     * currently held. True when every held utterance is [caller]'s own (or none is held).
     */
    fun flushes(caller: String, inFlightOwners: Collection<String?>): Boolean =
        inFlightOwners.all { it == caller }

    /**
     * Whether `speech_stop` may cut what is being spoken: with a known current owner, only that
     * owner may; otherwise only when something is in flight and all of it is the caller's own.
     */
    fun mayStop(
        caller: String,
        currentOwner: String?,
        inFlightOwners: Collection<String?>,
    ): Boolean =
        if (currentOwner != null) currentOwner == caller
        else inFlightOwners.isNotEmpty() && inFlightOwners.all { it == caller }

    /** Accepted range for rate and pitch multipliers. */
    const val MIN_RATE = 0.25f
    const val MAX_RATE = 4.0f

    /** Maximum number of alternatives returned. */
    const val MAX_ALTERNATIVES = 5
}
