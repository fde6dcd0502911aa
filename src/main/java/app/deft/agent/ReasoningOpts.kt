/*
 * Serializable holder for a single `effort` string, encoded through kotlinx.serialization.
 */
package app.deft.agent

import kotlinx.serialization.Serializable

@Serializable internal data class ReasoningOpts(val effort: String)
