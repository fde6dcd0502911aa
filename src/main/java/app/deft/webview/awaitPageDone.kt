package app.deft.webview

/**
 * Suspend until the page finishes loading.
 */
internal suspend fun awaitPageDone(s: AppVerifier.Session) {
    // There is no timeout here; this suspends until pageDone completes.
    s.pageDone.await()
}
