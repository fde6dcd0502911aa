package app.deft.agent

import kotlinx.serialization.Serializable

/** A named file attachment, carried as a `data:` URL in [dataUrl]. */
@Serializable
data class FilePart(val filename: String, val dataUrl: String)
