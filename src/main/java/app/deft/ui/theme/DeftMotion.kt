package app.deft.ui.theme

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring

/**
 * Named Compose spring specs built from the tokens' damping ratio and stiffness:
 * `snappy` = 1.0/576, `smooth` = 1.0/200, `bouncy` = 0.7/144.
 */
object DeftMotion {
    /** Snappy spring (damping 1, stiffness 576). */
    fun <T> snappy(): SpringSpec<T> = spring(
        dampingRatio = DeftTokens.springSnappy.dampingRatio,
        stiffness = DeftTokens.springSnappy.stiffness,
    )

    /** Smooth spring (damping 1, stiffness 200). */
    fun <T> smooth(): SpringSpec<T> = spring(
        dampingRatio = DeftTokens.springSmooth.dampingRatio,
        stiffness = DeftTokens.springSmooth.stiffness,
    )

    /** Bouncy spring (damping 0.7, stiffness 144). */
    fun <T> bouncy(): SpringSpec<T> = spring(
        dampingRatio = DeftTokens.springBouncy.dampingRatio,
        stiffness = DeftTokens.springBouncy.stiffness,
    )
}
