package app.deft.webview

/**
 * Tear down the session.
 */
internal fun destroySession(s: AppVerifier.Session) {
    s.destroy()
}
