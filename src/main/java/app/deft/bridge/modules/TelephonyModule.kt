package app.deft.bridge.modules

/**
 * Thirty seconds, given in milliseconds as the suffix says.
 */
private const val USSD_TIMEOUT_MS = 30_000L
