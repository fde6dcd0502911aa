package app.deft.bridge

/** The phone's state facts behind one special capability. */
data class SpecialState(
    val declared: Boolean,
    val granted: Boolean,
    val deniedByUser: Boolean,
    /** The grant is held by another web app. */
    val heldByOther: Boolean,
    /** The underlying system feature is switched off right now. */
    val systemOff: Boolean,
) {
    /** Granted, and, when [needSystem] is set, the system feature is not
     *  [systemOff]. */
    fun satisfied(needSystem: Boolean): Boolean =
        granted && !(needSystem && systemOff)
}
