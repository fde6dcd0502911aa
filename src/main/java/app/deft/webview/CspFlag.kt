package app.deft.webview

/** Options that change the policy [CspBuilder] builds.
 *
 *  * [OPEN_NETWORK] — `connect-src` allows any `https:`/`wss:` origin; img and media allow `https:`.
 *  * [NO_NETWORK] — drops connect and embed origins and sets `worker-src 'none'`.
 *  * [WASM] — adds `'wasm-unsafe-eval'` to `script-src`. */
enum class CspFlag { OPEN_NETWORK, NO_NETWORK, WASM }
