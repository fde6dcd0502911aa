package app.deft.bridge

/**
 * Shape checks for bridge call arguments.
 *
 * @property required JSON fields that must be present.
 * @property stringMax per-field maximum length in characters.
 * @property arrayMax per-field maximum array size.
 */
internal data class ArgSchema(
    val required: Set<String> = emptySet(),
    val stringMax: Map<String, Int> = emptyMap(),
    val arrayMax: Map<String, Int> = emptyMap()
)
