package app.deft.bridge

/**
 * The bridge's public error vocabulary, in one place.
 *
 * Keeping the codes and messages as constants makes a typo a compile error instead of
 * a silently different value.
 */
internal object BridgeErrors {
    /**
     * Values are part of the public vocabulary. Const vals are inlined into callers at compile
     * time, so changing a value changes what is sent.
     */
    const val INVALID_ARGS = "invalid_args"
    const val NOT_GRANTED = "not_granted"
    const val NETWORK_ERROR = "network_error"
    const val BRIDGE_NOT_READY = "bridge_not_ready"
    const val RATE_LIMITED = "rate_limited"
    const val ROLE_MISSING = "role_missing"
    const val OS_PERMISSION_MISSING = "os_permission_missing"
    const val CANCELLED = "cancelled"
    const val UNSUPPORTED = "unsupported"
    const val ORIGIN_MISMATCH = "origin_mismatch"

    /** The calling app is not in the foreground. Distinct from [RATE_LIMITED]. */
    const val NEEDS_FOREGROUND = "needs_foreground"

    /** Pinned wording: apps and their users read it, so it must not drift. */
    const val NOT_IN_PREVIEW = "Not available in the agent's Preview: open the app to use this"

    /** Pinned wording, as [NOT_IN_PREVIEW]. */
    const val NOT_ON_SCREEN = "The app is not on screen (open it, or show it in the agent's Preview)"

    /** The resource is in use. A distinct code, not [RATE_LIMITED]. */
    const val IN_USE = "in_use"
}
