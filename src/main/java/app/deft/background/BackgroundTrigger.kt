package app.deft.background

/**
 * One queued background trigger: its name, JSON payload text, enqueue time, and an optional expiry
 * that marks it urgent.
 */
data class BackgroundTrigger(
    val name: String,
    val payloadJson: String,
    val at: Long,
    val expiresAt: Long? = null,
) {
    /** Urgent = carries an expiry. */
    val urgent: Boolean get() = expiresAt != null
}
