package app.deft.ui.consent

/**
 * User-visible strings for the consent confirmation.
 */
object ConsentText {
    /** Human-readable label for a capability group. Unknown groups pass through as-is. */
    fun groupLabel(group: String): String =
        when (group) {
            "sms" -> "text messages"
            "calls" -> "phone calls"
            "nfc.hce" -> "NFC card"
            else -> group
        }

    /**
     * Sentence stating that this app replaces [holderName] as the app for [group].
     */
    fun replacesHolder(holderName: String, group: String): String =
        "This replaces $holderName as your ${groupLabel(group)} app."
}
