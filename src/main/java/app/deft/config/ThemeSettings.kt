package app.deft.config

import app.deft.ui.theme.OklchMath

/**
 * Theme choice.
 *
 * - [accent]: a resolved preset color, `"wallpaper"` (sample the wallpaper),
 *   a hex color (`"#bd93f9"`) or a fixed OKLCH color (`"oklch(…)"`).
 * - [appearance]: `"auto"`, `"light"` or `"dark"`.
 */
data class ThemeSettings(
    val accent: String = "oklch(0.657 0.179 40.4)", // ember preset
    val appearance: String = "auto",
    val reduceTransparency: Boolean = false,
    val monochromeIcons: Boolean = false,
) {
    /** Applies a new accent (and optionally appearance); throws on an unknown accent. */
    fun withChoice(accent: String, appearance: String? = null): ThemeSettings {
        // Normalize before copying, so a preset name is stored as its color. For example, "Ember"
        // is stored as "oklch(0.657 0.179 40.4)".
        val a = normalizeAccent(accent)
            ?: throw IllegalArgumentException(
                "unknown accent: $accent (use a preset, wallpaper, #hex or oklch(...))"
            )
        return copy(
            accent = a,
            appearance = appearance ?: this.appearance,
        )
    }

    companion object {
        const val WALLPAPER = "wallpaper"

        /** The appearance values that can be persisted. */
        val APPEARANCES = listOf("auto", "light", "dark")

        /**
         * Keys are lowercase because normalizeAccent lowercases before lookup. The linked map
         * keeps this order when iterated.
         */
        val PRESETS: Map<String, String> = linkedMapOf(
            "ember" to "oklch(0.657 0.179 40.4)",
            "red" to "oklch(0.58 0.21 27)",
            "violet" to "#bd93f9",
            "frost" to "#88c0d0",
            "blue" to "#7aa2f7",
            "pink" to "#f472b6",
            "teal" to "#0f6f73",
            "amber" to "#e0a33a",
        )

        /** Accepts `"black"` as an alias for `"dark"`; anything unknown → `"auto"`. */
        fun normalizeAppearance(raw: String?): String {
            // " Black " becomes "black" and then "dark".
            val a = raw?.trim()?.lowercase()
            val mapped = if (a == "black") "dark" else a
            // The `!!` cannot throw, because null is never in APPEARANCES.
            return if (mapped in APPEARANCES) mapped!! else "auto"
        }

        /**
         * Resolves a name or color. `"wallpaper"` stays `"wallpaper"`. A fixed
         * color is accepted as a hex string or `"oklch(...)"`. Anything else → null.
         */
        fun normalizeAccent(raw: String?): String? {
            val a = raw?.trim().orEmpty()
            if (a.isEmpty()) return null
            // Presets are checked before anything else, case-insensitively, so a preset name never
            // reaches the color parser.
            PRESETS[a.lowercase()]?.let { return it }
            // Any casing yields the canonical "wallpaper" constant.
            if (a.equals(WALLPAPER, ignoreCase = true)) return WALLPAPER
            // A color is kept trimmed but otherwise exactly as typed, and only when
            // OklchMath.parse accepts it.
            return if (OklchMath.parse(a) != null) a else null
        }

        /** Builds [ThemeSettings] from flat key→value fields. */
        fun fromMap(map: Map<String, String>): ThemeSettings =
            ThemeSettings(
                accent = normalizeAccent(map["accent"]) ?: "oklch(0.657 0.179 40.4)",
                appearance = normalizeAppearance(map["appearance"]),
                reduceTransparency = map["reduceTransparency"]?.trim().equals("true", ignoreCase = true),
                monochromeIcons = map["monochromeIcons"]?.trim().equals("true", ignoreCase = true),
            )
    }
}
