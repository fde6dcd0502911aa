package app.deft.ui.agent

/** The user's answer to the panel's guided ask. */
sealed interface AskAnswer {
    data class Answered(val value: String) : AskAnswer
    /**
     * A null note means the user skipped without giving one.
     */
    data class Skipped(val note: String?) : AskAnswer
    data object Done : AskAnswer
}
