package app.deft.registry

import kotlinx.serialization.Serializable

/**
 * One capability a library asks the **application** to grant it, together
 * with the library's reason for wanting it.
 */
@Serializable
data class DeftCapabilityDecl(
    /** The capability id. */
    val id: String,
    /** Why the library wants it, in the library's own words. */
    val reason: String,
)
