package app.deft.telephony

/**
 * The pure core of the telephony bridge's dial boundary.
 */
object TelephonyBridge {
    /**
     * A destination is dialable only when it is a bare E.164 number, with or
     * without a leading `+`, and carries no `*` or `#`.
     */
    fun isSafeE164(number: String): Boolean {
        if (number.any { it == '*' || it == '#' }) return false
        // With `+`, 7 to 15 digits not starting with 0; bare, 7 to 15 digits with a leading 0
        // allowed.
        return Regex("""^\+[1-9]\d{6,14}$""").matches(number) || Regex("""^\d{7,15}$""").matches(number)
    }
}
