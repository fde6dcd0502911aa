package app.deft.bridge

// Allowed interruption-filter names.
object DndSpec {
    /**
     * Lookup is exact and case-sensitive.
     */
    val FILTERS: Set<String> = setOf("all", "priority", "alarms", "none")
}
