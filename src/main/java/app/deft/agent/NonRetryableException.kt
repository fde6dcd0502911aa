package app.deft.agent

/** Marks a thrown [cause] as a definitive failure that retrying cannot fix. */
internal class NonRetryableException(cause: Throwable) : RuntimeException(cause.message, cause)
