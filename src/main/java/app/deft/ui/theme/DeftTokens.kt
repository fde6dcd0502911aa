package app.deft.ui.theme

/**
 * Shared design tokens: shape radii, edge padding, the type scale, motion springs, chrome values,
 * font family fallback chains and the light/dark neutral appearances.
 */
object DeftTokens {
    // ---- Shape ----
    val radiusXs: Float = 6f
    val radiusSm: Float = 10f
    val radiusMd: Float = 14f
    val radiusLg: Float = 20f
    val radiusXl: Float = 28f

    /** The screen-anchored corner radius, in dp. */
    val radiusScreen: Float = 44f
    /**
     * Far larger than any realistic shape, so a renderer that clamps corners to half the side
     * draws a full pill or circle.
     */
    val radiusFull: Float = 9999f

    /** The reference edge padding, in dp. */
    val padDp: Float = 12f

    // ---- Typography ----
    // Sizes and leading are sp.
    val largeTitle = TypeStep(34f, 41f, 700, -0.4f)
    /**
     * Arguments are size sp, leading sp, weight and tracking sp. Negative tracking tightens the
     * larger steps.
     */
    val title1 = TypeStep(28f, 34f, 700, -0.3f)
    val title2 = TypeStep(22f, 28f, 700, -0.2f)
    val title3 = TypeStep(20f, 25f, 600, -0.1f)

    /**
     * Same size and leading as body; the two differ only in weight.
     */
    val headline = TypeStep(17f, 22f, 600, -0.2f)
    val body = TypeStep(17f, 22f, 400, -0.2f)
    val callout = TypeStep(16f, 21f, 400, -0.1f)
    val subhead = TypeStep(15f, 20f, 400, -0.1f)
    val footnote = TypeStep(13f, 18f, 400, 0f)
    val caption = TypeStep(12f, 16f, 400, 0f)

    /** The micro-label mono register — tiny and loosely tracked. */
    val labelMono = TypeStep(11f, 14f, 500, 0.88f)

    // ---- Motion — named springs (stored as dampingRatio/stiffness; Compose maps to spring()) ----
    val springSnappy = SpringSpec(1f, 576f, 280)
    /**
     * This SpringSpec is the package's own type, not Compose's. Damping 1 is critically damped and
     * never overshoots, while bouncy's 0.7 overshoots before settling.
     */
    val springSmooth = SpringSpec(1f, 200f, 560)
    val springBouncy = SpringSpec(0.7f, 144f, 660)

    // ---- Chrome / stroke / state ----
    val blurDp: Float = 24f
    val blurSaturate: Float = 1.7f
    val barAlpha: Float = 0.62f
    val barAlphaReduced: Float = 0.92f
    val rimAlpha: Float = 0.22f
    val rimTopAlpha: Float = 0.18f
    val iconStroke: Float = 1.5f
    val hairlineDp: Float = 0.5f

    /** The step-dot window size. */
    const val STEP_DOT_STEPS: Int = 8

    /** The fallback default accent as an `oklch(L C H)` string. */
    const val DEFAULT_ACCENT: String = "oklch(0.657 0.179 40.4)"

    /** Typed view of [DEFAULT_ACCENT]. */
    val defaultAccent: Oklch = Oklch(0.657, 0.179, 40.4)

    // ---- Font family strings — named fallback chains ----
    val fontText: List<String> = listOf("Geist", "system-ui", "sans-serif")
    val fontDisplay: List<String> = listOf("Geist", "system-ui", "sans-serif")
    val fontMono: List<String> = listOf("Geist Mono", "ui-monospace", "monospace")
    /**
     * Numeric text falls back to Geist Mono before the system monospace faces.
     */
    val fontNumeric: List<String> = listOf("Doto", "Geist Mono", "ui-monospace", "monospace")

    // ---- Light and dark appearance neutrals (ARGB) ----
    val appearanceLight = Neutrals(
        bg = 0xFFFAFAFAL, bgGrouped = 0xFFEEEEEEL, bgElevated = 0xFFFFFFFFL,
        label = 0xFF161616L, label2 = 0x99161616L, label3 = 0x4D161616L,
        label4 = 0x29161616L, fill = 0x14161616L, fill2 = 0x1F161616L,
        fill3 = 0x29161616L, fill4 = 0x33161616L, separator = 0x1F161616L,
        error = Oklch(0.52, 0.20, 50.0), warning = Oklch(0.62, 0.15, 75.0),
        success = Oklch(0.50, 0.14, 150.0), info = 0x99161616L,
    )
    /**
     * Values are ARGB with alpha in the top byte, so 0x9EFFFFFF is white at 0x9E/255, about 62%
     * opacity. appearance() also returns this set for any name other than "light".
     */
    val appearanceDark = Neutrals(
        bg = 0xFF0D0D0DL, bgGrouped = 0xFF181818L, bgElevated = 0xFF242424L,
        label = 0xFFFFFFFFL, label2 = 0x9EFFFFFFL, label3 = 0x52FFFFFFL,
        label4 = 0x2EFFFFFFL, fill = 0x1FFFFFFFL, fill2 = 0x29FFFFFFL,
        fill3 = 0x3DFFFFFFL, fill4 = 0x52FFFFFFL, separator = 0x24FFFFFFL,
        error = Oklch(0.70, 0.19, 50.0), warning = Oklch(0.82, 0.16, 85.0),
        success = Oklch(0.75, 0.17, 150.0), info = 0x9EFFFFFFL,
    )

    /** Resolve an appearance by name: "light" gives the light set, anything else the dark set. */
    fun appearance(name: String): Neutrals =
        if (name == "light") appearanceLight else appearanceDark
}
