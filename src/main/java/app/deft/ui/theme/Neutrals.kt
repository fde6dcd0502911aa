package app.deft.ui.theme

/**
 * An appearance's full neutral + stroke + semantic set. Neutrals are ARGB color values;
 * the error, warning and success semantics are [Oklch] colors.
 */
data class Neutrals(
    val bg: Long,
    val bgGrouped: Long,
    val bgElevated: Long,
    val label: Long,
    val label2: Long,
    val label3: Long,
    val label4: Long,
    val fill: Long,
    val fill2: Long,
    val fill3: Long,
    val fill4: Long,
    val separator: Long,
    val error: Oklch,
    val warning: Oklch,
    val success: Oklch,
    val info: Long,
)
