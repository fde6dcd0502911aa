/*
 * Serializable wrapper holding a failed call's optional ErrorBody under the key "error".
 */
package app.deft.agent

import kotlinx.serialization.Serializable

/**
 * With the null default, input lacking an "error" key still decodes.
 */
@Serializable
internal data class ErrorWrap(val error: ErrorBody? = null)
