package app.deft.agent

/** A non-2xx HTTP reply. [retryAfterMs] is how long the reply said to wait, if it said so. */
class HttpStatusException(val code: Int, message: String, val retryAfterMs: Long? = null) : RuntimeException(message)
