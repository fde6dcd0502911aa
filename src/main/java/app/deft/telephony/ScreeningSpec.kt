package app.deft.telephony

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * The call-screening pure core: the decision, the wire response, the time
 * budget, and the value filters applied to what a screened call carries.
 */
object ScreeningSpec {
    /** The channel event a screen round travels on. */
    const val EVENT = "calls.screening"

    /** The time budget the holder works against. */
    const val DEADLINE_MS = 4_000L

    /** The longest call id accepted. */
    const val CALL_ID_MAX = 64

    /** The longest number string forwarded. */
    const val NUMBER_MAX = 32

    /** The screening round was not delivered. */
    const val REASON_NOT_DELIVERED = "not_delivered"

    /** The call was allowed as an emergency call. */
    const val REASON_EMERGENCY = "emergency"

    /** The holder's window passed before an answer arrived. */
    const val REASON_TIMEOUT = "timeout"

    /** The holder failed before an answer arrived. */
    const val REASON_ERROR = "error"

    /** The holder answered in time. */
    const val REASON_ANSWERED = "answered"

    /** The call was allowed because no answer decided it. */
    const val OUTCOME_DEFAULT_ALLOW = "default_allow"

    /** A screening verdict. */
    enum class Action(val id: String) {
        ALLOW("allow"),
        REJECT("reject"),
        SILENCE("silence");

        companion object {
            /**
             * A null id, an unknown id or one differing only in case yields null, and the caller
             * treats that as malformed.
             */
            fun fromId(id: String?): Action? = entries.find { it.id == id }
        }
    }

    /** What the actor decided and how the call should be logged. */
    data class Decision(
        val action: Action,
        val skipLog: Boolean = false,
        val skipNotification: Boolean = false,
    ) {
        companion object { val ALLOW = Decision(Action.ALLOW) }
    }

    /**
     * `CallScreeningService.CallResponse` reduced to what the service needs:
     * the three disallow axes plus both log flags.
     */
    data class Response(
        val disallowCall: Boolean,
        val rejectCall: Boolean,
        val silenceCall: Boolean,
        val skipCallLog: Boolean,
        val skipNotification: Boolean,
    )

    /** ALLOW must not skip anything; the skip flags travel only with REJECT. */
    fun response(decision: Decision): Response = when (decision.action) {
        /**
         * SILENCE leaves the call allowed and only mutes it. Outside REJECT the skip flags are
         * always false, whatever the decision carries.
         */
        Action.ALLOW -> Response(false, false, false, false, false)
        Action.SILENCE -> Response(false, false, true, false, false)
        /**
         * A rejection sets both disallowCall and rejectCall. Only here do the decision's skip
         * flags pass through.
         */
        Action.REJECT ->
            Response(true, true, false, decision.skipLog, decision.skipNotification)
    }

    /** A parsed respond: the call it answers and the decision to apply, or an error. */
    data class Parsed(val callId: String?, val decision: Decision?, val error: String?)

    /**
     * Decode the respond args. The two flag fields are off when null, false
     * or absent, on when true; anything else is malformed and rejects the
     * whole frame.
     */
    fun parseRespond(args: JsonObject): Parsed {
        val callIdEl = args["callId"] as? JsonPrimitive
        /**
         * A number or literal callId is refused, not converted, so "12" is accepted and 12 is not.
         */
        if (callIdEl == null || !callIdEl.isString) return parseRespondBad("callId must be a string")
        val callId = callIdEl.contentOrNull ?: return parseRespondBad("callId must be a string")
        if (!validCallId(callId)) return parseRespondBad("callId is not a call id")

        val actionPrim = args["action"] as? JsonPrimitive
        /**
         * Only a quoted string can name an action. A missing field, JSON null or a number all fall
         * to the error.
         */
        val action = Action.fromId(actionPrim?.takeIf { it.isString }?.contentOrNull)
            ?: return parseRespondBad("action must be allow, reject or silence")
        /**
         * Each flag is decoded before the reject-only check, so a malformed flag is reported even
         * on an allow.
         */
        val skipLog = flag(args, "skipLog") ?: return parseRespondBad("skipLog must be true or false")
        val skipNotification = flag(args, "skipNotification") ?: return parseRespondBad("skipNotification must be true or false")
        // Skip flags are reject-only; refusing them elsewhere keeps an allowed call from being hidden.
        if (action != Action.REJECT && (skipLog || skipNotification))
            return parseRespondBad("skipLog and skipNotification only go with reject")

        return Parsed(callId, Decision(action, skipLog, skipNotification), null)
    }

    private fun parseRespondBad(msg: String) = Parsed(null, null, msg)

    // false when absent or null, true/false for the two literals, null (reject the
    // frame) for anything else.
    private fun flag(args: JsonObject, key: String): Boolean? {
        val el = args[key] ?: return false
        if (el is JsonNull) return false
        val prim = el as? JsonPrimitive ?: return null
        // The string "true" is refused; only the bare JSON literals count.
        if (prim.isString) return null
        // Numbers such as 1 or 0 give null here and so reject the frame.
        return when (prim.booleanOrNull) {
            true -> true
            false -> false
            null -> null
        }
    }

    /** The call id shape: ASCII letters, digits and dashes, nonempty, bounded. */
    fun validCallId(id: String): Boolean =
        id.isNotEmpty() && id.length <= CALL_ID_MAX &&
            id.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' }

    /** A late respond: at or past the deadline, or stamped before it was sent. */
    fun isLate(sentAt: Long, now: Long): Boolean = now < sentAt || now - sentAt >= DEADLINE_MS

    /** The time left of the deadline, clamped to the budget. */
    fun remainingMs(startedAt: Long, now: Long): Long =
        (DEADLINE_MS - (now - startedAt)).coerceIn(0, DEADLINE_MS)

    /** Whether the number may be shown: only with call-log or contacts access. */
    fun showNumber(holdsCallLog: Boolean, holdsContacts: Boolean): Boolean = holdsCallLog || holdsContacts

    /**
     * The trimmed OS handle, gated by [showNumber]; null unless it is nonempty,
     * bounded, holds a digit and only digits, `+`, spaces, dashes and parentheses.
     */
    fun visibleNumber(handle: String?, show: Boolean): String? {
        if (!show) return null
        // A null handle becomes empty and is refused on the next line, the same as an all-blank
        // one.
        val n = handle?.trim() ?: ""
        // The length bound applies after trimming, so surrounding spaces don't count against
        // NUMBER_MAX.
        if (n.isEmpty() || n.length > NUMBER_MAX) return null
        // At least one digit is required, so "+()" or " - " alone is refused.
        if (n.none { it in '0'..'9' }) return null
        if (!n.all { it in '0'..'9' || it == '+' || it == ' ' || it == '-' || it == '(' || it == ')' }) return null
        return n
    }

    /**
     * The emergency check: the platform's flag, or the number (with spaces and
     * dashes stripped) on the fallback list.
     */
    fun isEmergency(platformSays: Boolean, number: String?): Boolean {
        if (platformSays) return true
        // Only spaces and dashes are stripped. "9-1-1" matches 911, but "+911" and "(911)" do not.
        // A null number becomes empty and never matches.
        val n = number.orEmpty().filter { it != ' ' && it != '-' }
        return n in FALLBACK_EMERGENCY
    }

    /** The screening frame body. A null number is still forwarded, as JSON null. */
    fun payload(callId: String, number: String?, verified: Boolean, direction: String = "incoming"): String =
        JsonObject(
            mapOf(
                "callId" to JsonPrimitive(callId),
                "number" to (if (number != null) JsonPrimitive(number) else JsonNull),
                "verified" to JsonPrimitive(verified),
                "direction" to JsonPrimitive(direction),
            )
        ).toString()

    /** The outcome recorded for a verdict, by the reason it ended with. */
    fun auditOutcome(decision: Decision, reason: String): String = when (reason) {
        // Only an answered round records the holder's verdict. Timeout, error, not_delivered and
        // any unknown reason record default_allow, even when the decision is a reject.
        REASON_ANSWERED -> decision.action.id
        // An emergency is always recorded as allow, whatever the decision holds.
        REASON_EMERGENCY -> Action.ALLOW.id
        else -> OUTCOME_DEFAULT_ALLOW
    }

    /** The audit metadata: the reason, the time the call took and whether it was verified. */
    fun auditMetadata(reason: String, ms: Long, verified: Boolean): String {
        // ms is written as a JSON number, not a string.
        return JsonObject(
            mapOf(
                "reason" to JsonPrimitive(reason),
                "ms" to JsonPrimitive(ms),
                "verified" to JsonPrimitive(verified),
            )
        ).toString()
    }

    // Numbers treated as emergency calls when the platform does not flag them.
    val FALLBACK_EMERGENCY = setOf(
        "112", "911", "999", "000",
        "08",
        "110", "118", "119",
    )
}
