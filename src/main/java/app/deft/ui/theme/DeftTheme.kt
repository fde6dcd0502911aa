package app.deft.ui.theme

import androidx.compose.runtime.Composable

/** The named theme accessor: `DeftTheme.colors` reads the active palette's colors. */
object DeftTheme {
    /** The currently-provided [DeftColors] (accent + onAccent). */
    val colors: DeftColors
        /**
         * Readable only during composition; returns whatever LocalFlColors currently provides.
         */
        @Composable get() = LocalFlColors.current
}
