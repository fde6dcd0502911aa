package app.deft.registry

/** A keyboard page the library contributes. */
data class DeftKeyboard(val page: String)
