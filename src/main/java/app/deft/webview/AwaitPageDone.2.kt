package app.deft.webview

/**
 * Suspend until the session's page reports that it is done.
 */
suspend fun awaitPageDone(session: AppVerifier.Session) {
    // No timeout is applied here, so a page that never reports done keeps the caller suspended.
    session.pageDone.await()
}
