/*
 * Immutable record pairing a slug and name with a directory File.
 */
package app.deft.workspace

import java.io.File

data class ProjectInfo(
    val slug: String,
    val name: String,
    val dir: File,
)
