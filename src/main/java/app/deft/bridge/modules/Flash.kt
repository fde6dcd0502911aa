package app.deft.bridge.modules

/** A camera's flash: its id and maximum level. */
internal data class Flash(val id: String, val maxLevel: Int)
