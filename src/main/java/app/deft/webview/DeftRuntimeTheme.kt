package app.deft.webview

/**
 * The runtime theme override stylesheet. Currently a `:root` `color-scheme` block; [sheet] can be
 * replaced at runtime.
 */
object DeftRuntimeTheme {
    /** The override sheet currently in force. */
    @Volatile var sheet: String = ":root { color-scheme: dark; }\n"

    /** The CSS to inject. */
    fun css(): String = sheet
}
