package app.deft.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Precomposed type styles a composable references by name.
 */
object DeftTypeStyles {
    /**
     * The mono label style: 11sp / weight 500 / line-height 14sp / letter spacing 0.88sp,
     * in the mono font family.
     */
    val labelMono: TextStyle
        get() = TextStyle(
            fontSize = DeftTokens.labelMono.sizeSp.sp,
            fontWeight = FontWeight(DeftTokens.labelMono.weight),
            fontFamily = DeftFonts.mono,
            letterSpacing = DeftTokens.labelMono.trackingSp.sp,
            lineHeight = DeftTokens.labelMono.leadingSp.sp,
        )
}
