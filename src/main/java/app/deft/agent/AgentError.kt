package app.deft.agent

import java.io.IOException

/** Why a turn failed: a short [code] and a message for the user. */
data class AgentError(val code: String, val message: String, val contextBytes: Int? = null) {

    /** The text a tab or notification shows. */
    fun display(): String = "$message ($code)"

    companion object {
        /** The error for a thrown failure; a [NonRetryableException] stands for its cause. */
        fun from(e: Throwable, contextBytes: Int? = null): AgentError {
            val t = if (e is NonRetryableException) e.cause ?: e else e
            val text = t.message?.takeIf { it.isNotBlank() } ?: t.javaClass.simpleName
            val code = when {
                t is AgentTurnException -> t.code
                t.isContextOverflow() -> "CONTEXT_OVERFLOW"
                t is HttpStatusException -> "HTTP_${t.code}"
                t is IOException -> "NETWORK"
                else -> "ERROR"
            }
            return AgentError(code, text.take(500), contextBytes)
        }
    }
}
