/*
 * Builds typed config sections from flat string maps, reading each setting through Toml with a
 * default and clamping most numbers into fixed ranges.
 */
@file:JvmName("DeftConfigKt")

package app.deft.config

import androidx.compose.ui.graphics.Color

import app.deft.workspace.DeftPaths

/**
 * Optional # or 0x prefix; three digits double up, so "#abc" becomes "aabbcc"; six digits get
 * alpha FF (0xFFAABBCC), eight are read as ARGB, other lengths or non-hex give fallback.
 */
fun parseColor(hex: String, fallback: Color): Color {
    val raw = hex.trim().removePrefix("#").removePrefix("0x").removePrefix("0X")
        .let { if (it.length == 3) it.map { c -> "$c$c" }.joinToString("") else it }
    val value = when (raw.length) {
        6 -> raw.toLongOrNull(16)?.or(0xFF000000L)
        8 -> raw.toLongOrNull(16)
        else -> null
    }
    return if (value != null) Color(value.toInt()) else fallback
}

/**
 * The wallpaper fallback equals the default string, so a malformed value gives the same color as
 * none.
 */
fun parseShell(t: Map<String, String>) = ShellConfig(
    dockRadius = Toml.float(t, "dock_radius", 28f),
    dockAlpha = Toml.float(t, "dock_alpha", 0.35f).coerceIn(0f, 1f),
    searchCenter = Toml.bool(t, "search_center", true),
    wallpaper = parseColor(Toml.str(t, "wallpaper", "#0a0a14"), Color(0xFF0A0A14)),
    typeScale = Toml.float(t, "type_scale", 1.0f).coerceIn(0.80f, 1.40f),
    recentsCount = Toml.int(t, "recents_count", 4).coerceIn(1, 8)
)

/**
 * Snap fractions are clamped to 0.2..0.8 after defaulting; open heights are passed through
 * unclamped.
 */
fun parseHome(t: Map<String, String>): HomeConfig {
    val open = Toml.float(t, "search_open_dp", 240f)
    val snap = Toml.float(t, "search_snap", 0.42f).coerceIn(0.2f, 0.8f)
    // agent drawer defaults to the search position
    return HomeConfig(
        searchOpenDp = open,
        searchSnap = snap,
        agentOpenDp = Toml.float(t, "agent_open_dp", open),
        agentSnap = Toml.float(t, "agent_snap", snap).coerceIn(0.2f, 0.8f)
    )
}

/**
 * Defaults: 512 KiB text, 2 MiB binary, 256 files, 25 MiB package; range checks happen in
 * clampLimits.
 */
fun parseLimits(t: Map<String, String>) = DeftPaths.clampLimits(
    maxTextBytes = Toml.int(t, "max_text_bytes", 512 * 1024),
    maxBinaryBytes = Toml.int(t, "max_binary_bytes", 2 * 1024 * 1024),
    maxFiles = Toml.int(t, "max_files", 256),
    maxPackageBytes = Toml.int(t, "max_package_bytes", 25 * 1024 * 1024)
)

fun parseAgent(t: Map<String, String>) = AgentConfig(
    apiBase = Toml.str(t, "api_base", "https://openrouter.ai/api/v1").trimEnd('/'),
    model = Toml.str(t, "model", "z-ai/glm-5.3-flash:nitro"),
    maxTokens = Toml.int(t, "max_tokens", 16384).coerceIn(256, 32768),
    contextWindow = Toml.int(t, "context_window", 128_000).coerceIn(8000, 2_000_000),
    webRead = Toml.bool(t, "web_read", false)
)
