package app.deft.webview

/**
 * Re-run the probe with the view laid out at 360×780, unless the session
 * is already gone.
 */
internal suspend fun narrowProbe(s: AppVerifier.Session): String {
    // Layout is skipped once gone has completed, but the probe still runs.
    if (!s.gone.isCompleted) s.view.layout(0, 0, 360, 780)
    return AppVerifier.probe(s)
}
