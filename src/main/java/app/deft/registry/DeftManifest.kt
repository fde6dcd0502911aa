package app.deft.registry

import app.deft.catalog.Capability

/** A parsed manifest. */
data class DeftManifest(
    val deft: Int,
    val id: String,
    val name: String,
    val version: String,
    val profile: String,
    val startUrl: String,
    val capabilities: List<Pair<Capability, String>>,
    val network: List<String>,
    /** Content profiles this Process can host. */
    val embeds: List<String> = emptyList(),
    /** Content Processes this Process requires. */
    val dependencies: List<DeftDependency> = emptyList(),
    /** Declared App Shortcuts; empty = no declared shortcuts. */
    val shortcuts: List<DeftShortcut> = emptyList(),
    /** A service-mode Process's background declaration. */
    val background: DeftBackground? = null,
    /** Declared Entity handles. */
    val handles: DeftHandles? = null,
    /** Declared wallpaper. */
    val wallpaper: DeftWallpaper? = null,
    /** Declared keyboard. */
    val keyboard: DeftKeyboard? = null,
    /** Declared Widget surface descriptor. */
    val widget: DeftWidget? = null,
    /** The in-Process agent tool surface. Empty list = no tools. */
    val tools: List<DeftTool> = emptyList(),
    /** RP-ID principals declared for the WebAuthn role. */
    val passkeyRpIds: List<String> = emptyList(),
    val license: String?,
    val source: String?,
)
