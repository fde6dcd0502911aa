package app.deft.ui.theme

import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

import app.deft.R

/**
 * The bundled variable fonts. Each weight is declared here as `FontVariation.Settings(wght)` on the
 * same font resource: Geist (text/display), Geist Mono and Doto (numeric).
 */
object DeftFonts {
    val text: FontFamily = weighted(
        R.font.geist,
        FontWeight.Normal to 400,
        FontWeight.Medium to 500,
        FontWeight.SemiBold to 600,
        FontWeight.Bold to 700,
    )

    val mono: FontFamily = weighted(
        R.font.geist_mono,
        FontWeight.Normal to 400,
        FontWeight.Medium to 500,
    )

    /** Doto — the face for numeric display. */
    val numeric: FontFamily = weighted(
        R.font.doto,
        FontWeight.Normal to 400,
    )

    /**
     * Every pair reuses one variable font file and sets its wght axis. Weights not listed, such as
     * Bold on mono, are left to Compose's font matching.
     */
    @OptIn(ExperimentalTextApi::class)
    private fun weighted(res: Int, vararg weights: Pair<FontWeight, Int>): FontFamily =
        FontFamily(
            weights.map { (fw, w) ->
                Font(res, fw, variationSettings = FontVariation.Settings(FontVariation.weight(w)))
            },
        )
}
