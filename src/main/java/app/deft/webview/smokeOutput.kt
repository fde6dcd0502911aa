package app.deft.webview

/**
 * Resolve the stashed `__deftSmoke` payload, or "" if not yet stashed.
 */
internal suspend fun smokeOutput(s: AppVerifier.Session): String =
    AppVerifier.evalString(s.view, "window.__deftSmoke||''")
