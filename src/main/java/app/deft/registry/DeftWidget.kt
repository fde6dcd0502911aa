package app.deft.registry

/**
 * `widget`: the optional home-screen widget, its page and the sizes it declares.
 */
data class DeftWidget(val page: String, val sizes: List<String>)
