package app.deft.bridge

/**
 * Spec for the `haptics` capability: maps haptic kinds onto
 * `HapticFeedbackConstants` values for the [METHOD] bridge call.
 */
object HapticSpec {
    /** The host method name. */
    const val METHOD = "haptics.play"

    /**
     * `HapticFeedbackConstants.*` for a supported [kind], or `null` for any other value.
     */
    fun constant(kind: String): Int? = when (kind) {
        "light" -> android.view.HapticFeedbackConstants.VIRTUAL_KEY
        "medium" -> android.view.HapticFeedbackConstants.CONTEXT_CLICK
        "success" -> android.view.HapticFeedbackConstants.CONFIRM
        "warning" -> android.view.HapticFeedbackConstants.REJECT
        "selection" -> android.view.HapticFeedbackConstants.CLOCK_TICK
        else -> null
    }
}
