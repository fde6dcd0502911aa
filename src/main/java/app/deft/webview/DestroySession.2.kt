package app.deft.webview

/** Tear down a session. */
fun destroySession(session: AppVerifier.Session) {
    // Teardown is delegated entirely to the session; nothing else is released here.
    session.destroy()
}
