package app.deft.bridge

/**
 * The user's answer to a confirmation prompt.
 */
enum class ConfirmChoice { ALLOW, DENY }
