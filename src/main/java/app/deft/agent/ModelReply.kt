package app.deft.agent

/** Everything one model round-trip yields: the reply itself, why it stopped, and the usage the
 *  endpoint reported, if any. */
data class ModelReply(val message: ChatMessage, val finishReason: String?, val usage: TokenUsage? = null)
