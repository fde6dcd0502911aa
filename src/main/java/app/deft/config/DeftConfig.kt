/*
 * Bundles the parsed config sections into one immutable value; theme, limits and opaque material
 * default when omitted.
 */
package app.deft.config

import app.deft.workspace.DeftPaths

data class DeftConfig(
    val colors: ColorTokens,
    val shell: ShellConfig,
    val home: HomeConfig,
    val agent: AgentConfig,
    val theme: ThemeSettings = ThemeSettings(),
    val limits: DeftPaths.Limits = DeftPaths.defaultLimits(),
    /** Opaque material preset. */
    val opaqueMaterial: Boolean = false
)
