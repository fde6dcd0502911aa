package app.deft.config

/**
 * Maps the legacy `[colors]` table to [ThemeSettings].
 *
 * `migrate(null,null,null,null)` gives `"ember" / auto`.
 */
object ThemeMigration {

    data class Result(val settings: ThemeSettings, val warnings: List<String>)

    // Legacy accent per theme name + the default appearance.
    // primaries = primary colors of that legacy scheme. Only when palette.json
    // uses none of these, its primary takes precedence.
    private class Legacy(val primaries: Set<String>, val accent: String, val mode: String)

    private val legacy: Map<String, Legacy> = mapOf(
        "dracula" to Legacy(setOf("#bd93f9"), "#bd93f9", "dark"),
        "nord" to Legacy(setOf("#88c0d0", "#5e81ac"), "#88c0d0", "dark"),
        "synthwave" to Legacy(setOf("#f472b6"), "#f472b6", "dark"),
        "tokyo-night" to Legacy(setOf("#7aa2f7"), "#7aa2f7", "dark"),
        "cupcake" to Legacy(setOf("#0f6f73"), "#0f6f73", "light"),
        "light" to Legacy(setOf("#2e5aac", "#7aa2f7"), "oklch(0.657 0.179 40.4)", "light"),
    )

    private val primaryRe = Regex("\"primary\"\\s*:\\s*\"(#[0-9a-fA-F]{3,6})\"")

    /**
     * Migrates the legacy `[colors]` table to [ThemeSettings]. [paletteJson] is
     * the *content* of `palette.json` (or null) — only its `primary` field
     * matters. The result carries any warnings in [Result.warnings].
     */
    fun migrate(
        themeName: String?,
        paletteJson: String?,
        colorsMode: String?,
        colorsAccent: String?,
    ): Result {
        /**
         * A null or blank name becomes "", which matches no legacy entry, so leg is null.
         */
        val name = themeName?.trim().orEmpty()
        val warnings = mutableListOf<String>()
        val leg = legacy[name]

        /**
         * Only the first `"primary": "#hex"` match counts, with 3 to 6 hex digits; a primary
         * written any other way is not found.
         */
        val paletteAccent = paletteJson?.let { primaryRe.find(it)?.groupValues?.get(1) }

        /**
         * An explicit [colors].mode wins over the scheme's default appearance.
         */
        val appearance = ThemeSettings.normalizeAppearance(colorsMode ?: leg?.mode)

        val accent: String
        /**
         * Checked first, so these names ignore palette.json entirely.
         */
        if (name == "wallpaper" || name == "system") {
            // Both legacy names become the wallpaper accent.
            accent = ThemeSettings.WALLPAPER
        } else if (paletteAccent != null &&
            (leg == null || leg.primaries.none { it.equals(paletteAccent, true) })
        ) {
            warnings += "theme migration: palette.json primary $paletteAccent is used as the accent; other palette hues are ignored"
            accent = ThemeSettings.normalizeAccent(paletteAccent) ?: "oklch(0.657 0.179 40.4)"
        } else if (leg != null) {
            accent = leg.accent
        } else {
            // Unknown theme name → the explicit [colors].accent, or ember.
            accent = ThemeSettings.normalizeAccent(colorsAccent) ?: "oklch(0.657 0.179 40.4)"
        }
        /**
         * The other settings keep their defaults.
         */
        return Result(ThemeSettings(accent = accent, appearance = appearance), warnings)
    }
}
