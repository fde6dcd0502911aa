/*
 * Serializable options with one `include_usage` flag; the property name is the serialized key.
 */
package app.deft.agent

import kotlinx.serialization.Serializable

@Serializable internal data class StreamOpts(val include_usage: Boolean)
