/*
 * Immutable token counts; cached and cache-write counts default to zero when omitted.
 */
package app.deft.agent

data class TokenUsage(
    val promptTokens: Int,
    val completionTokens: Int,
    val cachedTokens: Int = 0,
    val cacheWriteTokens: Int = 0,
)
