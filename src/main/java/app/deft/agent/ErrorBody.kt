package app.deft.agent

import kotlinx.serialization.Serializable

/** The error object of a failed call, with its optional message. */
@Serializable
internal data class ErrorBody(val message: String? = null)
