/*
 * Size, leading, weight and tracking for one type-scale step.
 */
package app.deft.ui.theme

data class TypeStep(
    val sizeSp: Float,
    val leadingSp: Float,
    val weight: Int,
    val trackingSp: Float,
)
