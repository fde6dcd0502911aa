package app.deft.data

/** What [AppRepository.grantSpecial] did with a special access request. */
sealed interface SpecialGrantResult {
    /** The access is now granted. */
    data object Granted : SpecialGrantResult

    /** Another app, named [name], holds the access's one-at-a-time slot; nothing changed. */
    data class HeldBy(val name: String) : SpecialGrantResult

    /** The app cannot get this access (unknown app, or the access is not declared). */
    data object Refused : SpecialGrantResult
}
