package app.deft.nfc

/**
 * Constants and helpers for the Host Card Emulation router; the Android
 * wiring lives in [RoutedApduService].
 */
object HceRouting {

    /** Placeholder AID claimed while nothing is registered. */
    const val PLACEHOLDER_AID: String = "F0464C00000001"

    /** Placeholder AID for the payment path. */
    const val PAYMENT_PLACEHOLDER_AID: String = "F0464C00000002"

    /** An ISO 7816-4 AID is 5–16 bytes. */
    private const val MIN_AID_BYTES = 5
    private const val MAX_AID_BYTES = 16

    /** Maximum AIDs per request. */
    const val MAX_AIDS = 16

    /** Response timeout for a routed exchange. */
    const val RESPONSE_TIMEOUT_MS = 1500L

    /** `6F00` — *no precise diagnosis*: the fallback written when no response is available. */
    val SW_NO_ANSWER: ByteArray = byteArrayOf(0x6F, 0x00)

    /** A response always ends with the two-byte status word. */
    const val MIN_RESPONSE_BYTES = 2

    /**
     * Normalizes an AID string (hex with optional spaces or colons) to a
     * canonical bare upper-case hex string, or `null` if it isn't a
     * syntactically valid AID.
     */
    fun normalizeAid(raw: String): String? {
        // Only surrounding whitespace, inner spaces and colons are stripped; e.g. "a0:01 02 03 04"
        // becomes "A001020304" (5 bytes). Tabs or dashes inside remain and fail the hex check.
        val hex = raw.trim().replace(" ", "").replace(":", "").uppercase()
        if (hex.length % 2 != 0) return null
        // The length checks run before the hex scan: 10 hex characters is the 5-byte minimum and
        // 32 the 16-byte maximum.
        if (hex.length / 2 !in MIN_AID_BYTES..MAX_AID_BYTES) return null
        if (!hex.all { it in '0'..'9' || it in 'A'..'F' }) return null
        return hex
    }

    /**
     * Normalizes and de-duplicates the AIDs of a route-claim request.
     * Fails when the list is empty, too long, or holds an invalid AID
     * (carrying the offending value).
     */
    fun validAids(raw: List<String>): Result<List<String>> {
        if (raw.isEmpty()) {
            return Result.failure(IllegalArgumentException("aids must not be empty"))
        }
        if (raw.size > MAX_AIDS) {
            return Result.failure(IllegalArgumentException("at most $MAX_AIDS AIDs"))
        }
        // The non-local return leaves validAids at the first invalid AID, so later entries are
        // never checked or reported.
        val out = raw.map { normalizeAid(it)
            ?: return Result.failure(
                IllegalArgumentException("invalid AID '$it' (${MIN_AID_BYTES}–${MAX_AID_BYTES} bytes of hex)"),
            ) }
        // The size cap is checked before de-duplication: 16 copies of one AID pass and yield a
        // one-element list, while 17 fail even if all are equal.
        return Result.success(out.distinct())
    }

    /** The claimed [aids] plus [placeholder], de-duplicated. */
    fun withPlaceholder(aids: List<String>, placeholder: String): List<String> =
        (aids + placeholder).distinct()

    /** Wire label for a deactivation: [linkLoss] ⇒ `"linkLoss"`, else `"deselected"`. */
    fun deactivationReason(linkLoss: Boolean): String =
        if (linkLoss) "linkLoss" else "deselected"
}
